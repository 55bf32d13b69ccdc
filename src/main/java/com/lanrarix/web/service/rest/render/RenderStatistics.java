package com.lanrarix.web.service.rest.render;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.stats.StatKey;
import com.lanrarix.service.stats.StatsRecorder;
import com.lanrarix.service.usage.UsageCounters;
import com.lanrarix.service.usage.UsageKey;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.RenderJob;
import com.lanrarix.web.service.common.RenderOutcome;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.rest.RestUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;

/**
 * Records the renders of an account environment, in the cloud deployment only: the pages and
 * documents used (usage counters, held against quotas and limits), render counts and durations
 * (single-template renders as primary, multi-template requests as secondary and coordinated
 * renders as tertiary), and statistics under "endpoint/RENDER".
 */
public class RenderStatistics {

	private static final Logger LOGGER = LogManager.getLogger(RenderStatistics.class);

	/**
	 * The key is built from the enum constant's name, so renaming RENDER renames every statistic
	 * below it.
	 */
	private static final StatKey RENDER = StatKey.of(StatKey.ENDPOINT, ApplicationArea.RENDER.name());
	private static final StatKey MULTI = StatKey.of(RENDER, "multi");
	private static final StatKey COORDINATED = StatKey.of(RENDER, "coordinated");

	/** Counts a job handed to the render queue. */
	public static void recordQueued(final RenderJob job, final AccountEnvironment env) {
		record(env, StatKey.of(RENDER, "queued"), 1L);
	}

	/**
	 * Records one render: an error by its code; a document as the pages and the document used, a
	 * primary render of its duration, and against its template and each of its job's tags.
	 *
	 * @param job the job rendered, may be null
	 */
	public static void recordResult(final RenderOutcome outcome, final AccountEnvironment env, final RenderJob job, final long durationMs,
			final String templateName) {
		// Usage counters are added directly and are not guarded by record, so this check is what
		// keeps them at zero outside cloud mode.
		if (!WebServerContext.isCloud()) {
			return;
		}
		// A failed render returns here, before the usage counters, so it never counts against page
		// or document quotas. It is only counted under "failed/<error code>".
		if (outcome.isError()) {
			record(env, StatKey.of(StatKey.of(RENDER, "failed"), String.valueOf(outcome.getErrorCode())), 1L);
			return;
		}
		final long pages = outcome.getPagesRendered();
		UsageCounters.add(env, UsageKey.ENVIRONMENT_PAGES_USED, pages);
		UsageCounters.add(env, UsageKey.ENVIRONMENT_DOCUMENTS_PRODUCED, 1L);
		UsageCounters.add(env, UsageKey.RENDER_COUNT_PRIMARY, 1L);
		UsageCounters.add(env, UsageKey.RENDER_DURATION_PRIMARY, durationMs);
		record(env, StatKey.of(RENDER, "pages"), pages);
		// String concatenation turns a null template name into the key "template=null".
		record(env, StatKey.of(RENDER, "template=" + templateName), 1L);
		// The job may be null. Tags are split on ";" and each one is trimmed, so "a; b" and "a;b"
		// record the same keys. A tag listed twice is counted twice.
		if (job != null && !StringUtilities.isEmpty(job.getTags())) {
			for (final String tag : job.getTags().split(";")) {
				// Pages and documents sit under one node per tag. A 3-page document tagged "x;y"
				// adds 3 pages and 1 document to both "tag=x" and "tag=y".
				record(env, StatKey.of(StatKey.of(RENDER, "tag=" + tag.trim()), "pages"), pages);
				record(env, StatKey.of(StatKey.of(RENDER, "tag=" + tag.trim()), "documents"), 1L);
			}
		}
	}

	/** Counts a multi-template request that failed in rendering or delivery. */
	public static void recordMultiFailure(final AccountEnvironment env, final long durationMs) {
		record(env, StatKey.of(MULTI, "failed"), 1L);
	}

	/** Counts a coordinated render that failed in rendering or delivery. */
	public static void recordCoordinatedFailure(final AccountEnvironment env, final long durationMs) {
		record(env, StatKey.of(COORDINATED, "failed"), 1L);
	}

	/** Counts a multi-template request delivered. */
	public static void recordMultiSuccess(final AccountEnvironment env) {
		record(env, StatKey.of(MULTI, "succeeded"), 1L);
	}

	/** Records a delivered multi-template request as a secondary render: its duration, templates and pages. */
	public static void recordMultiCompletion(final AccountEnvironment env, final long durationMs, final String instructionId,
			final int templates, final int pages) {
		if (!WebServerContext.isCloud()) {
			return;
		}
		UsageCounters.add(env, UsageKey.RENDER_COUNT_SECONDARY, 1L);
		UsageCounters.add(env, UsageKey.RENDER_DURATION_SECONDARY, durationMs);
		record(env, StatKey.of(MULTI, "templates"), templates);
		LOGGER.info("Multi-template render " + instructionId + " of " + templates + " templates, " + pages + " pages in " + durationMs + " ms");
	}

	/** Records a delivered coordinated render as a tertiary render: its duration, parts and pages. */
	public static void recordCoordinatedCompletion(final AccountEnvironment env, final long durationMs, final String instructionId,
			final int parts, final int pages) {
		if (!WebServerContext.isCloud()) {
			return;
		}
		UsageCounters.add(env, UsageKey.RENDER_COUNT_TERTIARY, 1L);
		UsageCounters.add(env, UsageKey.RENDER_DURATION_TERTIARY, durationMs);
		record(env, StatKey.of(COORDINATED, "parts"), parts);
		LOGGER.info("Coordinated render " + instructionId + " of " + parts + " parts, " + pages + " pages in " + durationMs + " ms");
	}

	/**
	 * Records who called and what they sent: the key's use, the payload statistics and request
	 * headers of the endpoint, the payload type and data size, a disabled key and a provider.
	 * Outside cloud mode nothing is recorded.
	 */
	public static void recordClientInfo(final AccountEnvironment env, final String accessKey, final boolean isFetchedWithDisabledKey,
			final HttpHeaders headers, final HttpServletRequest request, final String data, final RenderRestfulService.PayloadType payloadType,
			final ProviderSpecificData providerData) {
		if (!WebServerContext.isCloud()) {
			return;
		}
		WebServerContext.recordAccessKeyUse(env, accessKey);
		RestUtils.recordPayloadStats(env, ApplicationArea.RENDER, headers);
		// A null payload type is recorded as "payloadType=null".
		record(env, StatKey.of(RENDER, "payloadType=" + payloadType), 1L);
		// A null payload is recorded as 0 rather than skipped.
		record(env, StatKey.of(RENDER, "dataBytes"), data == null ? 0L : data.length());
		if (isFetchedWithDisabledKey) {
			record(env, StatKey.of(RENDER, "disabledAccessKey"), 1L);
		}
		if (providerData != null) {
			record(env, StatKey.of(RENDER, "provider=" + providerData.getProviderId()), 1L);
		}
		LOGGER.info("Render request from " + request.getRemoteAddr() + " for " + env + " as " + payloadType);
	}

	/**
	 * Every statistic passes through this guard, so methods without their own cloud check, such as
	 * recordQueued, still record nothing outside cloud mode.
	 */
	private static void record(final AccountEnvironment env, final StatKey key, final long value) {
		if (WebServerContext.isCloud()) {
			StatsRecorder.record(env, key, value);
		}
	}
}
