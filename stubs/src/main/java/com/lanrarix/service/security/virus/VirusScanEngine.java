// Stand-in for the virus scanner engine (outside code): the scan itself.
package com.lanrarix.service.security.virus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Scans files for the one signature it knows: the EICAR anti-virus test string. A file that holds
 * it anywhere is reported infected, any other file clean.
 */
public class VirusScanEngine {

	private static final String THREAT_NAME = "Eicar-Test-Signature";

	private static final byte[] EICAR = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*")
			.getBytes(StandardCharsets.US_ASCII);

	/** For each matched length, the length of the longest signature prefix that is also its suffix. */
	private static final int[] FALLBACK = new int[EICAR.length + 1];

	static {
		FALLBACK[0] = -1;
		for (int i = 1, k = -1; i <= EICAR.length; i++) {
			while (k >= 0 && EICAR[k] != EICAR[i - 1]) {
				k = FALLBACK[k];
			}
			FALLBACK[i] = ++k;
		}
	}

	public VirusScanResult scan(final File file) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			int matched = 0;
			int b;
			while ((b = in.read()) != -1) {
				while (matched >= 0 && (EICAR[matched] & 0xff) != b) {
					matched = FALLBACK[matched];
				}
				matched++;
				if (matched == EICAR.length) {
					return new VirusScanResult(true, THREAT_NAME, "The file contains the threat " + THREAT_NAME);
				}
			}
		}
		return new VirusScanResult(false, null, "No threat found");
	}
}
