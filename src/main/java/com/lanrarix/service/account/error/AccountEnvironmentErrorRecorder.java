package com.lanrarix.service.account.error;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * Records account environment errors: each is logged, and the most recent ones of each
 * environment are kept in memory.
 */
public class AccountEnvironmentErrorRecorder {

	private static final Logger LOG = LogManager.getLogger(AccountEnvironmentErrorRecorder.class);

	/** How many errors are kept for each environment. */
	static final int RECENT_MAX = 100;

	private static final Map<Long, Deque<AccountEnvironmentError>> RECENT = new ConcurrentHashMap<>();

	public static void record(final AccountEnvironmentError error) {
		LOG.info("Account environment error " + error);
		// Errors without an environment share one list under the id of DUMMY_ACCOUNT_ENV.
		final AccountEnvironment env = error.getAccountEnvironment() == null ? AccountEnvironment.DUMMY_ACCOUNT_ENV
				: error.getAccountEnvironment();
		// computeIfAbsent gives every caller the same deque for an id. ArrayDeque is not
		// thread-safe, so each access locks on the deque itself.
		final Deque<AccountEnvironmentError> recent = RECENT.computeIfAbsent(env.getId(), id -> new ArrayDeque<>());
		synchronized (recent) {
			recent.addLast(error);
			// This keeps at most RECENT_MAX errors: the 101st error removes the first.
			if (recent.size() > RECENT_MAX) {
				recent.removeFirst();
			}
		}
	}

	/** The environment's recent errors, oldest first. */
	public static List<AccountEnvironmentError> getRecent(final AccountEnvironment env) {
		// Unlike record, a null env fails here. The caller gets a copy it may change without
		// holding the lock.
		final Deque<AccountEnvironmentError> recent = RECENT.get(env.getId());
		if (recent == null) {
			return new ArrayList<>();
		}
		synchronized (recent) {
			return new ArrayList<>(recent);
		}
	}
}
