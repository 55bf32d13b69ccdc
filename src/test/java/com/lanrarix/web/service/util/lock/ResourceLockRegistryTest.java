/*
 * Exercises ResourceLockRegistry, which hands out one ResourceLock per id from the factory it is
 * given. The tests cover identity per id, read and write exclusion across threads, removal of
 * locks last accessed before a cutoff, and the descriptions and stats it reports. JUnit makes a
 * new instance for each test method by default, so each test starts with an empty registry.
 * Cross-thread checks go through freeInOtherThread, because the holding thread itself would simply
 * re-enter its own lock.
 */
package com.lanrarix.web.service.util.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;

class ResourceLockRegistryTest {

	private final ResourceLockRegistry<String> registry = new ResourceLockRegistry<>(ResourceLock::new);

	/** Takes the lock in another thread, releasing it at once when it was free. */
	private static boolean freeInOtherThread(final Lock lock) {
		// Runs on another thread and joins it; an acquired lock is released at once, so the probe
		// leaves the lock as it found it.
		return CompletableFuture.supplyAsync(() -> {
			final boolean got = lock.tryLock();
			if (got) {
				lock.unlock();
			}
			return got;
		}).join();
	}

	@Test
	void sameIdSameLockOtherIdOtherLock() {
		final ResourceLock<String> a = registry.getResourceLock("a");
		assertSame(a, registry.getResourceLock("a"));
		assertNotSame(a, registry.getResourceLock("b"));
		assertEquals("a", a.getId());
		assertEquals(2, registry.size());
	}

	@Test
	void locksAreHeldAcrossThreads() {
		final ResourceLock<String> lock = registry.getResourceLock("doc");
		lock.writeLock().lock();
		try {
			// A held write lock keeps other threads from both the read and the write lock of the
			// same id.
			assertFalse(freeInOtherThread(registry.getResourceLock("doc").readLock()));
			assertFalse(freeInOtherThread(registry.getResourceLock("doc").writeLock()));
			assertTrue(freeInOtherThread(registry.getResourceLock("other").writeLock()));
		} finally {
			lock.writeLock().unlock();
		}
		// A held read lock lets another reader in but keeps writers out.
		lock.readLock().lock();
		try {
			assertTrue(freeInOtherThread(lock.readLock()));
			assertFalse(freeInOtherThread(lock.writeLock()));
		} finally {
			lock.readLock().unlock();
		}
		assertTrue(freeInOtherThread(lock.writeLock()));
	}

	@Test
	void oldLocksAreCleanedUpEvenWhenHeld() {
		final long now = System.currentTimeMillis();
		final ResourceLock<String> old = registry.getResourceLock("old");
		registry.getResourceLock("fresh");
		old.writeLock().lock();
		// Last access is 60 000 ms before now, older than the cutoff of now minus 1 000; "fresh"
		// was accessed just now and stays.
		old.setLastAccessed(now - 60_000);

		registry.cleanupOldLocks(now - 1_000);

		assertEquals(1, registry.size());
		assertEquals("fresh", registry.getLocks().get(0).getId());
		// Cleanup drops the entry even while it is held; the holder keeps its lock, and the id
		// then gets a new, unlocked lock.
		assertTrue(old.isWriteLockedByCurrentThread());
		final ResourceLock<String> renewed = registry.getResourceLock("old");
		assertNotSame(old, renewed);
		assertFalse(renewed.isWriteLocked());
		old.writeLock().unlock();
	}

	@Test
	void descriptionsAndStats() {
		final ResourceLock<String> read = registry.getResourceLock("read");
		final ResourceLock<String> write = registry.getResourceLock("write");
		read.readLock().lock();
		// The read lock is taken twice by one thread, so its hold count is 2.
		read.readLock().lock();
		write.writeLock().lock();
		read.setLastAccessed(1_000_000L);

		final List<ResourceLockDescription<String>> locks = registry.getLocks();
		assertEquals(2, locks.size());
		for (final ResourceLockDescription<String> d : locks) {
			final boolean isRead = d.getId().equals("read");
			assertEquals(isRead ? 2 : 0, d.getReadLockCount(), d.toString());
			assertEquals(!isRead, d.isWriteLocked(), d.toString());
			assertEquals(isRead ? 1_000_000L : write.getLastAccessed(), d.getLastAccessed());
		}
		// The read lock's 1 000 000 ms is older than the write lock's current time, so it is the
		// oldest.
		assertEquals("registry [count=2, oldest=" + new Date(1_000_000L), registry.getStats());
		// An empty registry has no oldest lock to compare, so only the prefix is checked.
		assertTrue(new ResourceLockRegistry<String>(ResourceLock::new).getStats().startsWith("registry [count=0, oldest="));
	}
}
