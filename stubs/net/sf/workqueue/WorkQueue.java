// Stand-in for an outside work queue library that no registry serves: a bounded in-memory queue
// holding only the members this project calls.
package net.sf.workqueue;

import java.util.concurrent.ArrayBlockingQueue;

public class WorkQueue {

	private final ArrayBlockingQueue items;

	public WorkQueue(int capacity) {
		this.items = new ArrayBlockingQueue(capacity);
	}

	/**
	 * @throws QueueException when the queue is full
	 */
	public void add(Object item) throws QueueException {
		if (!items.offer(item)) {
			throw new QueueException("Queue full (" + items.size() + " items).");
		}
	}
}
