package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.stats.StatKey;
import com.lanrarix.service.stats.StatsRecorder;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

import jakarta.ws.rs.core.HttpHeaders;

/**
 * The size of a request's payload, as its Content-Length states it: the limit it is held to
 * (setting "services.rest.payload.maxBytes", negative for none) and the statistics kept of it.
 */
public class PayloadStats {

	private static final String PROP_MAX_BYTES = "services.rest.payload.maxBytes";

	/** Whether the payload is larger than the limit; a request with no stated size passes. */
	public static boolean exceedsLimit(final HttpHeaders headers, final ApplicationArea area, final Logger logger) {
		final Long size = getPayloadSize(headers);
		final long max = getMaxBytes();
		// A missing Content-Length or a negative limit lets the request through. A size equal to
		// the limit also passes; only a larger one fails.
		if (size != null && max >= 0L && size > max) {
			logger.warn("Payload too large for " + area + ": " + size + " bytes, limit " + max);
			return true;
		}
		return false;
	}

	/** Adds the payload's size to the statistic "endpoint/AREA/payloadBytes" of the environment. */
	public static void record(final AccountEnvironment accountEnvironment, final ApplicationArea area, final HttpHeaders headers) {
		final Long size = getPayloadSize(headers);
		if (size != null) {
			// Requests that state no size, such as chunked uploads, add nothing to the statistic.
			StatsRecorder.record(accountEnvironment, StatKey.of(StatKey.of(StatKey.ENDPOINT, area.name()), "payloadBytes"), size);
		}
	}

	/** The size the request states (Content-Length), or null. */
	public static Long getPayloadSize(final HttpHeaders headers) {
		return RestUtils.getLongFromHeader(headers, RestUtils.HTTP_HEADER_CONTENT_LENGTH);
	}

	/** The largest payload accepted in bytes; negative for no limit. */
	public static long getMaxBytes() {
		// The default, 52428800, is 50 × 1024 × 1024 bytes, that is 50 MiB.
		return ServiceProperties.getLong(PROP_MAX_BYTES, 52428800L);
	}
}
