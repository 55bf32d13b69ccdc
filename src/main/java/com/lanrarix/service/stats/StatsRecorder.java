package com.lanrarix.service.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import com.lanrarix.service.account.environment.AccountEnvironment;

/**
 * Adds up the statistics of each account environment, in memory.
 */
public class StatsRecorder {

	/**
	 * Keyed by environment id, then by statistic. Both levels are concurrent maps, so record can
	 * run from many threads without a lock. Totals last only as long as the process.
	 */
	private static final Map<Long, Map<StatKey, LongAdder>> STATS = new ConcurrentHashMap<>();

	/** Adds value to the environment's statistic. */
	public static void record(final AccountEnvironment env, final StatKey key, final long value) {
		// computeIfAbsent is atomic on each level, so two first records for the same key still add
		// into one adder. A negative value lowers the total.
		STATS.computeIfAbsent(env.getId(), id -> new ConcurrentHashMap<>())
				.computeIfAbsent(key, k -> new LongAdder()).add(value);
	}

	/** The environment's total for the statistic, 0 when nothing was recorded. */
	public static long get(final AccountEnvironment env, final StatKey key) {
		// A read never creates entries, so asking about an unknown environment or key leaves the
		// maps unchanged.
		final Map<StatKey, LongAdder> stats = STATS.get(env.getId());
		final LongAdder total = stats == null ? null : stats.get(key);
		// sum is not an atomic snapshot: adds running at the same moment may or may not be
		// included.
		return total == null ? 0L : total.sum();
	}
}
