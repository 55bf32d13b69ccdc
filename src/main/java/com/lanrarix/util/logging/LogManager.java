package com.lanrarix.util.logging;

/**
 * Hands out the per-class loggers of the service.
 */
public class LogManager {

	public static Logger getLogger(final Class<?> clazz) {
		// Each call makes a new wrapper around the JDK logger named by the class's full name, so
		// levels and handlers set for that name apply to it.
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
