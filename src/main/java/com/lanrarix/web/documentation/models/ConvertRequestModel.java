/*
 * Documents the fields of a convert request for OpenAPI: the uploaded file, the output name and an
 * optional access key.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The documented form of a convert request.
 */
public class ConvertRequestModel {

	/**
	 * The schema type and format override the Object field, so the file is documented as a binary
	 * upload.
	 */
	@Schema(description = "The document to convert.", type = "string", format = "binary", requiredMode = Schema.RequiredMode.REQUIRED)
	public Object file;

	@Schema(description = "The name of the converted document. Its extension sets the output format, eg report.pdf.",
			example = ApiDefinitions.Parameters.OUTPUT_EXAMPLE, requiredMode = Schema.RequiredMode.REQUIRED)
	public String outputName;

	@Schema(description = ApiDefinitions.Parameters.ACCESS_KEY_DESC, example = ApiDefinitions.Parameters.ACCESS_KEY_EXAMPLE)
	public String accessKey;
}
