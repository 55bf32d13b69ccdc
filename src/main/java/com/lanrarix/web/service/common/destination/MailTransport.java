package com.lanrarix.web.service.common.destination;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;

/**
 * Delivers the messages of one mail gateway over SMTP, trying a failed send again after a delay.
 * With a pool, a fixed number of connected transports is shared by the senders; without one, each
 * send connects a transport of its own.
 */
class MailTransport {

	private static final Logger logger = LogManager.getLogger(MailTransport.class);

	private final MailSystemGatewayProperties properties;
	private final Session session;
	private final int retryCount;
	private final long retryDelay;
	private int poolSize;
	private long poolWaitWarnMs;
	private BlockingQueue<Transport> pool;
	private volatile boolean stopped;

	/**
	 * @param properties    the gateway properties (for logging)
	 * @param session       the mail session of the gateway
	 * @param retryCount    how many times a failed send is tried again
	 * @param retryDelay    the wait (ms) before each new try
	 */
	MailTransport(final MailSystemGatewayProperties properties, final Session session, final int retryCount,
			final long retryDelay) {
		this.properties = properties;
		this.session = session;
		this.retryCount = retryCount;
		this.retryDelay = retryDelay;
	}

	/** @return the setting "mail.retry.count": how many times a failed send is tried again */
	static int retryCountSetting() {
		return ServiceProperties.getInt("mail.retry.count", 2);
	}

	/** @return the setting "mail.retry.delayMS": the wait before each new try */
	static long retryDelaySetting() {
		return ServiceProperties.getLong("mail.retry.delayMS", 1000);
	}

	/**
	 * Keep a pool of connected transports. Call before initialise.
	 *
	 * @param size          the number of transports; below 1 there is no pool
	 * @param waitWarnMs    a sender that waits longer than this for a pooled transport is logged
	 */
	void usePool(final int size, final long waitWarnMs) {
		poolSize = size;
		poolWaitWarnMs = waitWarnMs;
	}

	/** Create the pooled transports. */
	void initialise() throws MessagingException {
		if (poolSize > 0) {
			// With a size below 1, pool stays null and every send opens and closes a transport of
			// its own.
			pool = new ArrayBlockingQueue<>(poolSize);
			for (int i = 0; i < poolSize; i++) {
				pool.add(session.getTransport("smtp"));
			}
		}
	}

	/** Connect the pooled transports. If one cannot connect, those connected are closed again. */
	void start() throws MessagingException {
		if (pool != null) {
			try {
				for (Transport transport : pool) {
					transport.connect();
				}
			} catch (MessagingException e) {
				pool.forEach(MailTransport::close);
				throw e;
			}
			logger.info("Mail Gateway [" + properties.gatewayName + "] connected " + poolSize + " pooled transports");
		}
	}

	/**
	 * Send the message to all its recipients. A failed try is repeated after the retry delay, up to
	 * the retry count; the last failure is thrown.
	 */
	void send(final Message msg) throws MessagingException {
		MessagingException failure = null;
		// attempt runs from 0 to retryCount, so a count of 2 gives three tries and two waits. With
		// the 1000 ms default delay, a send that always fails takes at least 2000 ms before the
		// last failure is thrown.
		for (int attempt = 0; attempt <= retryCount; attempt++) {
			if (failure != null) {
				logger.warn("Mail Gateway [" + properties.gatewayName + "] send failed, retry " + attempt + " of "
						+ retryCount + " in " + retryDelay + "ms: " + failure.getMessage());
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
					// The interrupt flag is set again so callers still see it, and the earlier
					// send failure is kept as the cause.
					Thread.currentThread().interrupt();
					throw new MessagingException("Interrupted before a mail send retry", failure);
				}
			}
			Transport transport = acquire();
			try {
				// a pooled connection the server has dropped is connected again
				if (!transport.isConnected()) {
					transport.connect();
				}
				transport.sendMessage(msg, msg.getAllRecipients());
				return;
			} catch (MessagingException e) {
				failure = e;
				// A transport that failed is closed but still given back below, so the pool keeps
				// its size; the next user reconnects it through the isConnected check.
				close(transport);
			} finally {
				release(transport);
			}
		}
		throw failure;
	}

	/** Close the pooled transports; those in use are closed when they are given back. */
	void shutdown() {
		// The flag is set before the pool is drained, so transports given back later are closed by
		// release instead of entering the pool again.
		stopped = true;
		Transport transport;
		while (pool != null && (transport = pool.poll()) != null) {
			close(transport);
		}
	}

	/** A pooled transport, waiting for one to be free, or else a new one. */
	private Transport acquire() throws MessagingException {
		if (pool == null) {
			return session.getTransport("smtp");
		}
		long begin = System.currentTimeMillis();
		try {
			Transport transport;
			// Polling in 100 ms steps instead of blocking lets a waiting sender see shutdown
			// within about 100 ms and fail, rather than wait for a transport that never comes
			// back.
			while ((transport = pool.poll(100, TimeUnit.MILLISECONDS)) == null) {
				if (stopped) {
					throw new MessagingException("Mail Gateway [" + properties.gatewayName + "] has been shut down");
				}
			}
			long waited = System.currentTimeMillis() - begin;
			if (waited > poolWaitWarnMs) {
				logger.warn("Mail Gateway [" + properties.gatewayName + "] waited " + waited
						+ "ms for a pooled transport (pool size " + poolSize + ")");
			}
			return transport;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MessagingException("Interrupted while waiting for a pooled mail transport", e);
		}
	}

	/** Give a pooled transport back, or close one that is not pooled. */
	private void release(final Transport transport) {
		if (pool == null || stopped) {
			close(transport);
		} else {
			// Only transports taken from this pool come back, so the queue never goes past its
			// capacity of poolSize.
			pool.add(transport);
		}
	}

	private static void close(final Transport transport) {
		try {
			transport.close();
		} catch (MessagingException e) {
			logger.warn("Unable to close a mail transport", e);
		}
	}
}
