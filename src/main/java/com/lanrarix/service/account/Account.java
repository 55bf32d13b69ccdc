package com.lanrarix.service.account;

import java.time.LocalDate;

import org.json.JSONObject;

/**
 * A cloud account, read from an entry of the accounts data file.
 */
public class Account {

	private final long id;
	private final String name;
	private final String emailFromAddress;
	private final boolean disabled;
	private final String disabledReason;
	private final LocalDate expiryDate;

	/**
	 * Only "id" is required: getLong throws when it is missing, while absent text fields stay null
	 * and an absent "disabled" reads as false.
	 */
	public Account(final JSONObject json) {
		this.id = json.getLong("id");
		this.name = json.optString("name", null);
		this.emailFromAddress = json.optString("emailFromAddress", null);
		this.disabled = json.optBoolean("disabled");
		this.disabledReason = json.optString("disabledReason", null);
		// The date must be ISO text such as "2025-03-31", or LocalDate.parse throws; a missing key
		// means no expiry.
		this.expiryDate = json.has("expiryDate") ? LocalDate.parse(json.getString("expiryDate")) : null;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmailFromAddress() {
		return emailFromAddress;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public String getDisabledReason() {
		return disabledReason;
	}

	/** The last day the account may be used, or null when it does not expire. */
	public LocalDate getExpiryDate() {
		return expiryDate;
	}
}
