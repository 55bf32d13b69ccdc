package com.lanrarix.web.service.rest.render.queue;

/**
 * The state of the render queue reported to a caller: whether the request was rejected because
 * the queue was full, how much of the queue is free, and how long to wait before trying again.
 * Its bean properties form the "queue" part of a response.
 */
public class QueueInfo {

	private final Boolean rejected;
	private final int available;
	private final int availablePercent;
	private final int delayMs;

	/**
	 * @param rejected whether the request was rejected; null when not known
	 * @param available free places in the queue
	 * @param availablePercent free share of the queue in percent
	 * @param delayMs suggested wait in milliseconds
	 */
	public QueueInfo(final Boolean rejected, final int available, final int availablePercent, final int delayMs) {
		this.rejected = rejected;
		this.available = available;
		this.availablePercent = availablePercent;
		this.delayMs = delayMs;
	}

	/**
	 * The Boolean stays null when not known, rather than false.
	 */
	public Boolean getRejected() {
		return rejected;
	}

	public int getAvailable() {
		return available;
	}

	public int getAvailablePercent() {
		return availablePercent;
	}

	/** The suggested wait in whole seconds, rounded up. */
	public int getDelaySeconds() {
		// Integer ceiling: 0 ms gives 0, 1 ms gives 1, 1000 ms gives 1 and 1001 ms gives 2.
		return (delayMs + 999) / 1000;
	}
}
