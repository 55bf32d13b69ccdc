// Stand-in for the virus scanner engine (outside code): the outcome of a scan.
package com.lanrarix.service.security.virus;

/**
 * Whether a scanned file is infected, by what, and a message for the user.
 */
public class VirusScanResult {

	private final boolean infected;
	private final String threatName;
	private final String message;

	public VirusScanResult(final boolean infected, final String threatName, final String message) {
		this.infected = infected;
		this.threatName = threatName;
		this.message = message;
	}

	public boolean isInfected() {
		return infected;
	}

	/** The name of the threat found, or null for a clean file. */
	public String getThreatName() {
		return threatName;
	}

	public String getMessage() {
		return message;
	}
}
