package com.lanrarix.service.account.plan;

import java.util.List;

import org.json.JSONObject;

import com.lanrarix.service.account.environment.AccountEnvironment;

/**
 * The product plan of an account, read from the "plan" entry of the account in the accounts data
 * file: whether a hard page limit is enforced and what it is. An account with no plan entry has no
 * limit.
 */
public class AccountProductPlan {

	private final boolean hardLimitEnforced;
	private final long pageHardLimit;
	private final List<AccountEnvironment> environments;

	/**
	 * @param json the plan entry, or null for none
	 * @param environments the environments of the plan's account, whose usage counts against it
	 */
	public AccountProductPlan(final JSONObject json, final List<AccountEnvironment> environments) {
		// Enforcement and the limit are read separately, so a plan may carry a limit that is not
		// enforced. A missing plan or missing limit gives -1.
		this.hardLimitEnforced = json != null && json.optBoolean("hardLimitEnforced");
		this.pageHardLimit = json == null ? -1L : json.optLong("pageHardLimit", -1L);
		this.environments = environments;
	}

	public boolean isHardLimitEnforced() {
		return hardLimitEnforced;
	}

	/** Pages the account may produce in all; negative for no limit. */
	public long getPageHardLimit() {
		return pageHardLimit;
	}

	/** Whether the hard limit is below the given number of pages, so that many can never be produced. */
	public boolean isPageHardLimited(final long pages) {
		// Zero counts as a limit. With a limit of 1000, 1000 pages is not limited but 1001 is.
		return pageHardLimit >= 0L && pageHardLimit < pages;
	}

	List<AccountEnvironment> getEnvironments() {
		return environments;
	}
}
