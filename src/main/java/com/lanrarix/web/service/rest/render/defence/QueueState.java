package com.lanrarix.web.service.rest.render.defence;

/**
 * How much of an environment's render queue is free at one moment.
 */
public class QueueState {

	/**
	 * Both values are stored as given, without a range check.
	 */
	private final int available;
	private final int percent;

	public QueueState(final int available, final int percent) {
		this.available = available;
		this.percent = percent;
	}

	/** Free places in the queue. */
	public int getAvailable() {
		return available;
	}

	/** Free share of the queue in percent. */
	public int getPercent() {
		return percent;
	}
}
