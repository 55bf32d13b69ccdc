package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The documented status body of a render that returns the document inside the response.
 */
public class RenderResponseModel extends ResponseModel {

	/**
	 * The byte format documents the string as base64-encoded content, not as plain text.
	 */
	@Schema(description = ApiDefinitions.Parameters.RENDER_STREAM_RESULT_IN_RESPONSE_DESC, format = "byte")
	public String resultFile;
}
