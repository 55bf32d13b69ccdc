package com.lanrarix.web.service.init;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about this server, from the settings.
 */
public class ServerInfo {

	/** The "server.name" setting, or the host name. */
	public static String getServerName() {
		String name = ServiceProperties.get("server.name");
		// An empty setting counts as unset, so the host name is looked up instead.
		if (name == null || name.isEmpty()) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				// A host that cannot be resolved gives "localhost" rather than an exception.
				name = "localhost";
			}
		}
		return name;
	}

	/** The value of the server response header: the server name and the environment name. */
	public static String getServerHeaderValue() {
		// For example, server "web1" in environment "prod" gives "web1/prod".
		return getServerName() + "/" + getEnvironmentName();
	}

	/** The "server.environment" setting, "prod" by default. */
	public static String getEnvironmentName() {
		return ServiceProperties.get("server.environment", "prod");
	}

	public static boolean isLocalDev() {
		return ServiceProperties.getBoolean("server.localDev", false);
	}

	/** The S3 bucket that holds data captures. */
	public static String getCaptureBucket() {
		return ServiceProperties.get("s3.bucket.capture", "capture");
	}
}
