package valrito.util;

import net.sf.workqueue.WorkQueue;

public class MoaFactory {

	private static WorkQueue queue = null;

	/**
	 * @return die Zustellwarteschlange dieses Knotens (Größe: queue.Size)
	 */
	public static synchronized WorkQueue getQueue() {
		// Created once, so later changes of queue.Size have no effect. The method is synchronized
		// so that concurrent first calls share one queue.
		if (queue == null) {
			queue = new WorkQueue(new MoaConfig().getIntProperty("Size", 1000, "queue"));
		}
		return queue;
	}

	public static int getQueueId() {
		// Reads the configuration on every call and defaults to 1.
		return new MoaConfig().getIntProperty("QueueId", 1, null);
	}

	/**
	 * Liefert die Warteschlange mit der geringsten Last. Dieses Programm betreibt einen Knoten,
	 * das ist also die eigene.
	 */
	public static int getMinload() {
		return getQueueId();
	}
}
