/*
 * Holds the SMTP settings of one mail gateway as public fields, which other gateway code reads
 * directly. Both ways of getting them go through the JSON constructor, so the defaults there apply
 * whether the entry comes from the accounts data file or from the service settings. The port and
 * timeout are kept as strings, as given.
 */
package com.lanrarix.web.service.common.destination;

import org.json.JSONObject;

import com.lanrarix.web.service.init.ServiceProperties;

/**
 * The SMTP settings of a mail gateway: the system gateway's from the service settings, a custom
 * gateway's from the accounts data file.
 */
public class MailSystemGatewayProperties {

	public String gatewayName;
	public String host;
	public String port;
	public String defaultFromAddr;
	public boolean auth;
	public String username;
	public String password;
	public boolean starttls;
	public boolean ssl;
	public String timeout;
	public String sslProtocols;
	public boolean propertyAddMailHeaders;
	public String propertyCustomMailHeaderName;

	/** Reads a custom gateway's settings from its JSON entry. */
	public MailSystemGatewayProperties(final JSONObject json) {
		// Each optString or optBoolean falls back to its second argument, or to false, when the
		// key is absent. So a bare entry gives host "localhost", port "25", timeout "30000", no
		// auth and no TLS.
		gatewayName = json.optString("name", null);
		host = json.optString("host", "localhost");
		port = json.optString("port", "25");
		defaultFromAddr = json.optString("defaultFromAddr", null);
		auth = json.optBoolean("auth");
		username = json.optString("username", null);
		password = json.optString("password", null);
		starttls = json.optBoolean("starttls");
		ssl = json.optBoolean("ssl");
		timeout = json.optString("timeout", "30000");
		sslProtocols = json.optString("sslProtocols", null);
		propertyAddMailHeaders = json.optBoolean("addMailHeaders");
		propertyCustomMailHeaderName = json.optString("customMailHeaderName", null);
	}

	/** The system gateway's settings, from the "mail.smtp.*" service settings. */
	static MailSystemGatewayProperties fromSettings() {
		// Only these keys are set, so sslProtocols, addMailHeaders and customMailHeaderName always
		// stay null or false for the system gateway. A null user or password setting leaves its
		// key out of the object, because org.json's put removes a key given null, and the field
		// then stays null.
		return new MailSystemGatewayProperties(new JSONObject()
				.put("name", "system")
				.put("host", ServiceProperties.get("mail.smtp.host", "localhost"))
				.put("port", ServiceProperties.get("mail.smtp.port", "25"))
				.put("defaultFromAddr", ServiceProperties.get("mail.smtp.from", "noreply@localhost"))
				.put("auth", ServiceProperties.getBoolean("mail.smtp.auth", false))
				.put("username", ServiceProperties.get("mail.smtp.user"))
				.put("password", ServiceProperties.get("mail.smtp.password"))
				.put("starttls", ServiceProperties.getBoolean("mail.smtp.starttls", false))
				.put("ssl", ServiceProperties.getBoolean("mail.smtp.ssl", false))
				.put("timeout", ServiceProperties.get("mail.smtp.timeout", "30000")));
	}

	public String getDefaultFromAddr() {
		return defaultFromAddr;
	}

	/** The settings without the password. */
	@Override
	public String toString() {
		// Besides the password, the two mail header fields are also left out.
		return "MailSystemGatewayProperties [gatewayName=" + gatewayName + ", host=" + host + ", port=" + port
				+ ", defaultFromAddr=" + defaultFromAddr + ", auth=" + auth + ", username=" + username + ", starttls="
				+ starttls + ", ssl=" + ssl + ", timeout=" + timeout + ", sslProtocols=" + sslProtocols + "]";
	}
}
