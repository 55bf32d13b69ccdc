// Stand-in for the virus scanner engine (outside code): access to the engine.
package com.lanrarix.service.security.virus;

/**
 * Hands out the virus scanning engine.
 */
public class VirusScanner {

	private static final VirusScanner INSTANCE = new VirusScanner();

	private final VirusScanEngine engine = new VirusScanEngine();

	private VirusScanner() {
	}

	public static VirusScanner getInstance() {
		return INSTANCE;
	}

	public VirusScanEngine getEngine() {
		return engine;
	}
}
