package com.lanrarix.service.account.environment.concurrency;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A slot for one conversion, taken from the server's bounded number of slots and given back on
 * close. Closing a failed acquisition gives nothing back.
 */
public class ConverterSemaphore implements AutoCloseable {

	private final Semaphore slots;
	private final boolean acquired;

	/**
	 * Waits up to the given time for a free slot.
	 */
	public ConverterSemaphore(final Semaphore slots, final long waitMillis) throws InterruptedException {
		this.slots = slots;
		// A wait of zero or less tries once without waiting. An interrupt while waiting is thrown
		// from here, so there is no object to close.
		this.acquired = slots.tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
	}

	public boolean acquisitionFailed() {
		return !acquired;
	}

	@Override
	public void close() {
		if (acquired) {
			slots.release();
		}
	}
}
