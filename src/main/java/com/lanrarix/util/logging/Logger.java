/*
 * Wraps a JDK logger named by class, mapping debug to FINE, info to INFO, warn to WARNING and
 * error to SEVERE.
 */
package com.lanrarix.util.logging;

import java.util.logging.Level;

/**
 * The service's logger, handing on to the JDK's logging.
 */
public class Logger {

	private final java.util.logging.Logger delegate;

	/**
	 * Package-private, so instances come from LogManager.
	 */
	Logger(final java.util.logging.Logger delegate) {
		this.delegate = delegate;
	}

	/**
	 * Callers can check this before building a costly debug message, since debug logs at FINE.
	 */
	public boolean isDebugEnabled() {
		return delegate.isLoggable(Level.FINE);
	}

	public void debug(final String msg) {
		delegate.log(Level.FINE, msg);
	}

	public void info(final String msg) {
		delegate.log(Level.INFO, msg);
	}

	public void info(final String msg, final Throwable t) {
		delegate.log(Level.INFO, msg, t);
	}

	public void warn(final String msg) {
		delegate.log(Level.WARNING, msg);
	}

	public void warn(final String msg, final Throwable t) {
		delegate.log(Level.WARNING, msg, t);
	}

	public void error(final String msg) {
		delegate.log(Level.SEVERE, msg);
	}

	public void error(final String msg, final Throwable t) {
		delegate.log(Level.SEVERE, msg, t);
	}
}
