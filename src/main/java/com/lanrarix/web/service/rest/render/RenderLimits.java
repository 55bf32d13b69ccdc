package com.lanrarix.web.service.rest.render;

/**
 * Limits on the values of a render request.
 */
public class RenderLimits {

	/** Longest "tags" value, in characters. */
	public static final int MAX_TAGS_LENGTH = 500;
}
