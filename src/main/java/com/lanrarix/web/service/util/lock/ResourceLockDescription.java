/*
 * Holds a fixed snapshot of one resource lock: its id, when it was last handed out, how many read
 * holds it had and whether it was write-locked. Every field is final and set once in the
 * constructor, so later changes to the lock itself never show in a description already made.
 */
package com.lanrarix.web.service.util.lock;

/**
 * A copy of the state of one lock at the time it was taken.
 */
public class ResourceLockDescription<T> {

	private final T id;
	private final long lastAccessed;
	private final int readLockCount;
	private final boolean writeLocked;

	public ResourceLockDescription(final T id, final long lastAccessed, final int readLockCount, final boolean writeLocked) {
		this.id = id;
		this.lastAccessed = lastAccessed;
		this.readLockCount = readLockCount;
		this.writeLocked = writeLocked;
	}

	public T getId() {
		return id;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public int getReadLockCount() {
		return readLockCount;
	}

	public boolean isWriteLocked() {
		return writeLocked;
	}

	@Override
	public String toString() {
		return "lock [id=" + id + ", lastAccessed=" + lastAccessed + ", readLockCount=" + readLockCount + ", writeLocked=" + writeLocked + "]";
	}
}
