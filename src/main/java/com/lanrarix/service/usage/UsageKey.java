package com.lanrarix.service.usage;

/**
 * The usage counters kept for each account environment (see {@link UsageCounters}).
 */
public enum UsageKey {
	/** Pages produced (rendered or converted); held against the page quota and the plan's limit. */
	ENVIRONMENT_PAGES_USED,
	/** Documents produced (rendered or converted). */
	ENVIRONMENT_DOCUMENTS_PRODUCED,
	/**
	 * Renders counted, and their total duration in ms, for single-template renders (primary),
	 * multi-template requests (secondary) and coordinated renders (tertiary). Together they give the
	 * environment's average render duration.
	 */
	RENDER_COUNT_PRIMARY,
	RENDER_COUNT_SECONDARY,
	RENDER_COUNT_TERTIARY,
	/**
	 * Each duration total divided by its matching count gives that average. For example, 3 renders
	 * totalling 1500 ms average 500 ms. A zero count means there is no average.
	 */
	RENDER_DURATION_PRIMARY,
	RENDER_DURATION_SECONDARY,
	RENDER_DURATION_TERTIARY
}
