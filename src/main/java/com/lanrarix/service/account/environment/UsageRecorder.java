package com.lanrarix.service.account.environment;

import com.lanrarix.service.account.Account;
import com.lanrarix.service.usage.UsageCounters;
import com.lanrarix.service.usage.UsageKey;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * Counts what an account environment has used (pages and documents) in its usage counters. The
 * program creates one and hands it to the resources that bill usage.
 */
public class UsageRecorder {

	private static final Logger LOG = LogManager.getLogger(UsageRecorder.class);

	/**
	 * Adds the pages and documents produced for the environment.
	 * @param env the environment billed
	 * @param account the environment's account
	 * @param pages pages produced
	 * @param count documents produced
	 */
	public void recordUsage(final AccountEnvironment env, final Account account, final long pages, final long count) {
		// Both counters are added before the log line. A null account is logged as null, but env
		// must not be null because its id is read for the log.
		UsageCounters.add(env, UsageKey.ENVIRONMENT_PAGES_USED, pages);
		UsageCounters.add(env, UsageKey.ENVIRONMENT_DOCUMENTS_PRODUCED, count);
		LOG.info("Usage recorded account=" + (account == null ? null : account.getId()) + " env=" + env.getId()
				+ " pages=" + pages + " documents=" + count);
	}
}
