/*
 * Documents for OpenAPI the status fields of every service response; subclasses such as
 * RenderResponseModel add fields to it.
 */
package com.lanrarix.web.documentation.models;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The documented status body every service answers with.
 */
public class ResponseModel {

	/**
	 * A primitive boolean, so the documented field is never null and defaults to false.
	 */
	@Schema(description = "Whether the request succeeded.")
	public boolean succeeded;

	@Schema(description = "A short message about the result.")
	public String shortMsg;

	@Schema(description = "A more descriptive message about the result. In the case of an error this will be a long error message. It may be blank.")
	public String longMsg;

	@Schema(description = ApiDefinitions.Parameters.RENDER_REQUEST_ID_DESC)
	public String requestId;
}
