package com.lanrarix.service.account.plan;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.usage.UsageCounters;
import com.lanrarix.service.usage.UsageKey;

/**
 * Works out usage against an account's product plan.
 */
public class ProductPlanHelper {

	/** The pages used so far by all environments of the plan's account. */
	public static long currentUsage(final AccountProductPlan plan) {
		// An account with no environments uses 0 pages. Each environment's counter is read at the
		// time of the call.
		long used = 0L;
		for (final AccountEnvironment env : plan.getEnvironments()) {
			used += UsageCounters.get(env, UsageKey.ENVIRONMENT_PAGES_USED);
		}
		return used;
	}
}
