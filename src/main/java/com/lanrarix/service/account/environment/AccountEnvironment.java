package com.lanrarix.service.account.environment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanrarix.service.account.environment.mail.MailGatewayConfig;

/**
 * An environment of an account, read from an entry of the accounts data file. Requests are made
 * against an environment through one of its access keys.
 */
public class AccountEnvironment {

	/** Stands for requests made with no access key, or the dummy key; it belongs to no account. */
	public static final AccountEnvironment DUMMY_ACCOUNT_ENV = new AccountEnvironment(new JSONObject().put("id", 0).put("name", "dummy"), 0L);

	private final Long id;
	private final Long accountId;
	private final String name;
	private final boolean disabled;
	private final String disabledReason;
	private final boolean allowTemplatePaddedFields;
	private final boolean pageQuotaEnforced;
	private final long pageQuota;
	private final boolean captureRenderData;
	private final boolean infrastructureStoragePermitted;
	private final List<MailGatewayConfig> mailGateways = new ArrayList<>();

	public AccountEnvironment(final JSONObject json, final long accountId) {
		this.id = json.getLong("id");
		// The owning account comes from the caller, not from the entry itself.
		this.accountId = accountId;
		this.name = json.optString("name", null);
		// Absent flags read as false, so every feature below is off unless the entry turns it on.
		this.disabled = json.optBoolean("disabled");
		this.disabledReason = json.optString("disabledReason", null);
		this.allowTemplatePaddedFields = json.optBoolean("allowTemplatePaddedFields");
		this.pageQuotaEnforced = json.optBoolean("pageQuotaEnforced");
		// A missing "pageQuota" becomes -1, which getPageQuota treats as no limit.
		this.pageQuota = json.optLong("pageQuota", -1);
		this.captureRenderData = json.optBoolean("captureRenderData");
		this.infrastructureStoragePermitted = json.optBoolean("infrastructureStoragePermitted");
		final JSONArray gateways = json.optJSONArray("mailGateways");
		// A missing "mailGateways" array leaves the list empty. Each element must be an object, or
		// getJSONObject throws and the whole entry fails to load.
		for (int i = 0; gateways != null && i < gateways.length(); i++) {
			mailGateways.add(new MailGatewayConfig(gateways.getJSONObject(i)));
		}
	}

	public Long getId() {
		return id;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getName() {
		return name;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public String getDisabledReason() {
		return disabledReason;
	}

	public boolean isAllowTemplatePaddedFields() {
		return allowTemplatePaddedFields;
	}

	public boolean isPageQuotaEnforced() {
		return pageQuotaEnforced;
	}

	/** Pages the environment may render; negative for no limit. */
	public long getPageQuota() {
		return pageQuota;
	}

	public boolean isCaptureRenderData() {
		return captureRenderData;
	}

	/** Whether the service may keep the environment's request data (captures) in its own store. */
	public boolean isInfrastructureStoragePermitted() {
		return infrastructureStoragePermitted;
	}

	/** The environment's own mail gateways. */
	public List<MailGatewayConfig> getMailGateways() {
		// The list itself is returned, not a copy, so changes through it alter this environment.
		return mailGateways;
	}

	@Override
	public String toString() {
		return "AccountEnvironment [id=" + id + ", accountId=" + accountId + ", name=" + name + "]";
	}
}
