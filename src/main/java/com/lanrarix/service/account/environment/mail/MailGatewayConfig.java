package com.lanrarix.service.account.environment.mail;

import org.json.JSONObject;

import com.lanrarix.web.service.common.destination.MailSystemGatewayProperties;

/**
 * A custom mail gateway of an account environment: its name, whether it is the default or
 * disabled, and its SMTP settings.
 */
public class MailGatewayConfig {

	private final String name;
	private final boolean disabled;
	private final boolean isDefault;
	private final boolean transportPoolEnabled;
	private final MailSystemGatewayProperties settings;

	public MailGatewayConfig(final JSONObject json) {
		// name is required, and getString throws JSONException when it is absent. The flags fall
		// back to false when missing. The SMTP settings are read from the same whole object.
		this.name = json.getString("name");
		this.disabled = json.optBoolean("disabled");
		this.isDefault = json.optBoolean("default");
		this.transportPoolEnabled = json.optBoolean("transportPoolEnabled");
		this.settings = new MailSystemGatewayProperties(json);
	}

	public String getName() {
		return name;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public boolean isTransportPoolEnabled() {
		return transportPoolEnabled;
	}

	public MailSystemGatewayProperties getSettings() {
		return settings;
	}
}
