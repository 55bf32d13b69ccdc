/*
 * Keeps one lock object per resource id in a shared map, creating locks through the factory on
 * first request and stamping each lookup with the current time. Each lookup also runs
 * housekeeping: once the cleanup interval has passed since the last sweep, it removes locks whose
 * last access is older than the age limit, even locks still held. All map access synchronizes on
 * the map itself, while tuning values sit in atomic fields so setters need no lock. Read-only
 * views report the count, per-lock snapshots and the oldest access time.
 */
package com.lanrarix.web.service.util.lock;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A registry to manage locks.
 * 
 * Resources can have read or write locks
 * 
 * The locks will be automatically cleaned up.
 */
public class ResourceLockRegistry<T> {
	private static final Logger logger = LogManager.getLogger(ResourceLockRegistry.class);

	/**
	 * 10*60*1000 = 600000 ms, ten minutes; it serves as both the default age limit and the default
	 * sweep interval.
	 */
	private static final long DEFAULT_LOCK_EXPIRY_MILLIS = 10*60*1000;
	/**
	 * 4*60*1000 = 240000 ms, four minutes.
	 */
	private static final long DEFAULT_LOCK_TIMEOUT_MILLIS = 4*60*1000;

	public static final long DEFAULT_CLEANUP_OLDER_THAN_MILLIS = DEFAULT_LOCK_EXPIRY_MILLIS;
	public static final long DEFAULT_CLEANUP_INTERVAL_MILLIS = DEFAULT_LOCK_EXPIRY_MILLIS;
	public static final long DEFAULT_MAX_WAIT_FOR_LOCK = DEFAULT_LOCK_TIMEOUT_MILLIS;

	final private Map<T, ResourceLock<T>> locks = new HashMap<T, ResourceLock<T>>();

	final private AtomicLong cleanupOlderThanMillis = new AtomicLong(DEFAULT_CLEANUP_OLDER_THAN_MILLIS);
	final private AtomicLong cleanupIntervalMillis = new AtomicLong(DEFAULT_CLEANUP_INTERVAL_MILLIS);
	/**
	 * Starts at construction time, so no sweep can run until one full interval after the registry
	 * is built.
	 */
	final private AtomicLong lastCleanupMillis = new AtomicLong(System.currentTimeMillis());
	final private AtomicLong defaultMaxWaitForLockMillis = new AtomicLong(DEFAULT_MAX_WAIT_FOR_LOCK);

	final private AtomicBoolean systemEnabled = new AtomicBoolean(true);

	final private ResourceLockFactory<T> factory;

	public ResourceLockRegistry(final ResourceLockFactory<T> factory) {
		this.factory = factory;
		// Resets the age limit and the interval to the same defaults the field initializers
		// already set.
		setDefaultCleanupTimes();
	}

	/**
	 * Returns a new or existing lock for the resourceId concerned
	 */
	public ResourceLock<T> getResourceLock(final T resourceId) {
		ResourceLock<T> lock = null;

		// The lookup and the create happen under one lock, so threads asking for the same id
		// always receive the same lock object.
		synchronized (locks) {
			lock = locks.get(resourceId);
			if (lock == null) {
				lock = factory.create(resourceId);
				locks.put(resourceId, lock);
			}
			// Refreshed on every lookup, whether the lock is new or existing, so resources that
			// are still in use survive sweeps.
			lock.setLastAccessed(System.currentTimeMillis());
		}

		// Runs outside the synchronized block; the sweep takes the map lock itself.
		cleanupOldLocks();

		return lock;
	}

	/**
	 * piggy back on resource lock access to perform housekeeping based on the
	 * cleanuptime intervals that have been set
	 */
	private void cleanupOldLocks() {
		final long currentTime = System.currentTimeMillis();
		final long previousCleanupLimit = currentTime - cleanupIntervalMillis.get();
		// With a 600000 ms interval and the last sweep at 1000000, a call at 1500000 gives a limit
		// of 900000, so no sweep runs; a call at 1700000 gives 1100000 and sweeps with a cutoff of
		// now minus the age limit.
		if (lastCleanupMillis.get() < previousCleanupLimit) {
			cleanupOldLocks(currentTime - cleanupOlderThanMillis.get());
			lastCleanupMillis.set(currentTime);
		}
	}

    /** removes all locks last accessed before the given time */
    public void cleanupOldLocks(final long olderThanMillis) {
        final long start = System.currentTimeMillis();
        int cleanedCount = 0;
        int size;
        synchronized (locks) {
            final Iterator<Entry<T, ResourceLock<T>>> iter = locks.entrySet().iterator();
            while (iter.hasNext()) {
                final Entry<T, ResourceLock<T>> nextEntry = iter.next();
                final ResourceLock<T> nextLock = nextEntry.getValue();
                // The comparison is strict, so a lock last accessed exactly at the cutoff is kept.
                if (nextLock.getLastAccessed() < olderThanMillis) {
                    // the lock is removed even if it is still held
                    iter.remove();
                    cleanedCount++;
                    // Removal goes ahead regardless; the next lookup for this id gets a fresh lock
                    // from the factory.
                    if (nextLock.isWriteLocked() || nextLock.getReadHoldCount() > 0) {
                        logger.warn("Cleaning up lock with locks still in place for resource ["
                              + nextEntry.getKey().toString()
                              + "], isWriteLocked:" + nextLock.isWriteLocked()
                              + ", readLockCount:" + nextLock.getReadHoldCount());
                    }
                }
            }
            // Read while still holding the lock so the logged count matches the map right after
            // the sweep.
            size = locks.size();
        }
        logger.info("Lock registry cleanup took ms:" + (System.currentTimeMillis() - start) + " cleaned up:" + cleanedCount +" remaining:"+ size);
    }


    /**
	 * Returns the number of items in the registry.
	 */
	public int size() {
		synchronized (locks) {
			return locks.size();
		}
	}

	/**
	 * returns a list of copies of the current lock status
	 */
	public List<ResourceLockDescription<T>> getLocks() {
		final List<ResourceLockDescription<T>> returnList = new ArrayList<ResourceLockDescription<T>>();
		synchronized (locks) {
			// The descriptions are built while the lock is held, so all of them reflect a single
			// moment.
			for (final ResourceLock<T> nextLock : new ArrayList<ResourceLock<T>>(locks.values())) {
				returnList.add(new ResourceLockDescription<T>(nextLock.getId(), nextLock.getLastAccessed(), nextLock.getReadLockCount(), nextLock.isWriteLocked()));
			}
		}
		return returnList;
	}

	public String getStats() {
	    final StringBuilder result = new StringBuilder();
	    // Starts at the current time, so an empty registry reports now as its oldest access.
	    long oldestResourceLockTime = System.currentTimeMillis();
        int size;
	    synchronized (locks) {
	        size = locks.size();
	        for (final Entry<T, ResourceLock<T>> next : locks.entrySet()) {
	            final ResourceLock<T> nextLock = next.getValue();
	            if (nextLock.getLastAccessed() < oldestResourceLockTime ) {
	                oldestResourceLockTime = nextLock.getLastAccessed();
	            }
            }
	    }

	    final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(oldestResourceLockTime);
	    result.append("registry [count=" + size + ", oldest=" + cal.getTime());
        return result.toString();
	}

	public void setCleanupOlderThanMillis(final long millis) {
		cleanupOlderThanMillis.set(millis);
	}

	public void setCleanupIntervalMillis(final long millis) {
		this.cleanupIntervalMillis.set(millis);
	}

	/**
	 * default maximum wait for all locks
	 */
	public void setDefaultMaxWaitForLockMillis(final long millis) {
		defaultMaxWaitForLockMillis.set(millis);
	}

    public long getDefaultMaxWaitForLocksMillis() {
        return defaultMaxWaitForLockMillis.get();
    }

	/**
	 * Leaves the max wait and the last sweep time unchanged.
	 */
	public void setDefaultCleanupTimes() {
		cleanupOlderThanMillis.set(DEFAULT_CLEANUP_OLDER_THAN_MILLIS);
		cleanupIntervalMillis.set(DEFAULT_CLEANUP_INTERVAL_MILLIS);
	}

	public void setSystemEnabled(final boolean enabled) {
		systemEnabled.set(enabled);
	}

	public boolean isSystemEnabled() {
		return systemEnabled.get();
	}

}
