package com.lanrarix.web.service.rest;

import com.lanrarix.util.StringUtilities;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Facts about a request as the caller made it, which may differ from what reaches the server
 * when a proxy in front of it ends TLS (it then names the original scheme and host in the
 * X-Forwarded-Proto and X-Forwarded-Host headers).
 */
public class RequestHelper {

	/** Whether the caller used a secure connection. */
	public static boolean isSecure(final HttpServletRequest request) {
		// Either a direct TLS connection or a forwarded scheme of "https", in any case, counts as
		// secure.
		return request.isSecure() || "https".equalsIgnoreCase(request.getHeader("x-forwarded-proto"));
	}

	/** The URL the caller would use for the path on this server, e.g. "https://host/ctx/x". */
	public static String toPublicUrl(final HttpServletRequest request, final String path) {
		String scheme = request.getHeader("x-forwarded-proto");
		if (StringUtilities.isEmpty(scheme)) {
			scheme = request.getScheme();
		}
		String host = request.getHeader("x-forwarded-host");
		if (StringUtilities.isEmpty(host)) {
			host = request.getHeader("host");
		}
		if (StringUtilities.isEmpty(host)) {
			// Last resort when no Host header arrived. The port is always included here, as in
			// "host:8080".
			host = request.getServerName() + ":" + request.getServerPort();
		}
		// The path is appended as given, so it must start with "/" to form a valid URL.
		return scheme + "://" + host + path;
	}
}
