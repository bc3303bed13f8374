// Stand-in for the exception of an outside work queue library that no registry serves.
package net.sf.workqueue;

public class QueueException extends Exception {

	public QueueException(String message) {
		super(message);
	}
}
