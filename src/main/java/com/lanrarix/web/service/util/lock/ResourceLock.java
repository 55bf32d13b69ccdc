package com.lanrarix.web.service.util.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock on one resource, with the time it was last handed out.
 */
public class ResourceLock<T> extends ReentrantReadWriteLock {
	private static final long serialVersionUID = 1L;

	private final T id;
	/**
	 * Set at creation. It is volatile, so a value written by one thread is seen by readers on
	 * another.
	 */
	private volatile long lastAccessed = System.currentTimeMillis();

	public ResourceLock(final T id) {
		this.id = id;
	}

	public T getId() {
		return id;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(final long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}
}
