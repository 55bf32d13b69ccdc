package com.lanrarix.web.service.util.lock;

/**
 * Creates the lock for a resource the registry has no lock for; ResourceLock::new makes a plain one.
 */
public interface ResourceLockFactory<T> {

	/**
	 * Called while the registry's monitor is held, so it should neither block nor use the
	 * registry.
	 */
	ResourceLock<T> create(T resourceId);
}
