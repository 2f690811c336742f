package com.brisalio.threading;

/**
 * Wakes one waiting thread from another. A wakeUp() that comes before block() is kept, so the
 * next block() returns at once; several wakeUps before a block count as one.
 */
public class Notifier {
	private boolean signalled = false;

	/** Waits until wakeUp() is called (or was called since the last block()), then clears the signal. */
	public synchronized void block() {
		try {
			while (!signalled) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		signalled = false;
	}

	public synchronized void wakeUp() {
		signalled = true;
		notifyAll();
	}
}
