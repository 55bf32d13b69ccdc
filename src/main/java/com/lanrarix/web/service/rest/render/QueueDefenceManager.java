package com.lanrarix.web.service.rest.render;

import java.util.HashMap;
import java.util.Map;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.render.defence.QueueState;

/**
 * Bounds the renders running at once for each account environment: every environment has a queue
 * of "render.queue.size" places (setting, read on each check). A render claims a place before it
 * runs and gives it back when done; with every place taken the render is rejected.
 */
public class QueueDefenceManager {

	private static final Logger LOGGER = LogManager.getLogger(QueueDefenceManager.class);

	public static final String PROP_QUEUE_SIZE = "render.queue.size";

	/** Code of a render rejected because its environment's queue is full. */
	public static final String CODE_QUEUE_FULL = "3005";

	/**
	 * Places in use are counted per environment id. The map is only touched inside this object's
	 * synchronized methods.
	 */
	private final Map<Long, Integer> inUse = new HashMap<>();

	/** Claims a queue place for a render of the environment, or rejects it when none is free. */
	public synchronized QueueDefenceResult checkQueue(final AccountEnvironment environment, final String hostname) {
		// The size is read on every check, so a change takes effect at the next render. A size of
		// zero or less rejects every render.
		final int size = getQueueSize();
		final int used = inUse.getOrDefault(environment.getId(), 0);
		if (used >= size) {
			LOGGER.info("Render queue full on " + hostname + " for " + environment + ": " + used + " of " + size + " places taken");
			return new QueueDefenceResult(null, "The render queue is full. Please try again later.", CODE_QUEUE_FULL);
		}
		inUse.put(environment.getId(), used + 1);
		return new QueueDefenceResult(environment.getId(), null, null);
	}

	/** Gives back the place a check claimed; a rejection or null gives back nothing. */
	public synchronized void release(final QueueDefenceResult result) {
		if (result != null && result.getEnvironmentId() != null) {
			// This gives back one place. The entry stays in the map, at zero when it is the last
			// place.
			inUse.merge(result.getEnvironmentId(), -1, Integer::sum);
		}
	}

	/** The free places of the environment's queue now. */
	public synchronized QueueState getQueueState(final AccountEnvironment environment) {
		final int size = getQueueSize();
		final int available = Math.max(0, size - inUse.getOrDefault(environment.getId(), 0));
		// Integer division truncates, so with size 10 and 3 places used this reports 7 available
		// and 70 percent. A size of zero or less reports 0 percent and avoids dividing by zero.
		return new QueueState(available, size <= 0 ? 0 : available * 100 / size);
	}

	private static int getQueueSize() {
		return ServiceProperties.getInt(PROP_QUEUE_SIZE, 10);
	}
}
