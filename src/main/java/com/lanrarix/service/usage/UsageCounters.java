package com.lanrarix.service.usage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.lanrarix.service.account.environment.AccountEnvironment;

/**
 * The usage counters of each account environment, in memory.
 */
public class UsageCounters {

	/**
	 * Same layout as the statistics map: environment id, then counter. Nothing in this class ever
	 * removes an entry.
	 */
	private static final Map<Long, Map<UsageKey, AtomicLong>> COUNTERS = new ConcurrentHashMap<>();

	/** Adds amount to the environment's counter. */
	public static void add(final AccountEnvironment env, final UsageKey key, final long amount) {
		// Adding 0 still creates the counter, so has then returns true. addAndGet wraps silently
		// past Long.MAX_VALUE.
		COUNTERS.computeIfAbsent(env.getId(), id -> new ConcurrentHashMap<>())
				.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(amount);
	}

	/** Whether the environment's counter has been added to. */
	public static boolean has(final AccountEnvironment env, final UsageKey key) {
		// has reports whether the counter exists, not whether it is non-zero. A counter added to
		// with 0, or brought back to 0, still counts.
		final Map<UsageKey, AtomicLong> counters = COUNTERS.get(env.getId());
		return counters != null && counters.containsKey(key);
	}

	/** The environment's counter, 0 when it has not been added to. */
	public static long get(final AccountEnvironment env, final UsageKey key) {
		final Map<UsageKey, AtomicLong> counters = COUNTERS.get(env.getId());
		final AtomicLong counter = counters == null ? null : counters.get(key);
		// Unlike a LongAdder sum, get is the exact value at the moment of reading.
		return counter == null ? 0L : counter.get();
	}
}
