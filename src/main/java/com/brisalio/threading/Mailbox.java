package com.brisalio.threading;

import java.util.ArrayDeque;

/**
 * A queue of messages from other threads to one receiver: each push wakes the receiver's
 * notifier, and the receiver pops the messages in order.
 */
public class Mailbox<T> {
	private final ArrayDeque<T> messages = new ArrayDeque<T>();
	private final int capacity;
	private final Notifier notifier;

	public Mailbox(Notifier notifier) {
		this(-1, notifier);
	}

	/** @param capacity The most messages kept at once; -1 for no limit. */
	public Mailbox(int capacity, Notifier notifier) {
		this.capacity = capacity;
		this.notifier = notifier;
	}

	/** Queues a message and wakes the receiver; a full mailbox refuses it and returns false. */
	public boolean push(T message) {
		synchronized (messages) {
			if (capacity >= 0 && messages.size() >= capacity) return false;
			messages.add(message);
		}
		if (notifier != null) notifier.wakeUp();
		return true;
	}

	/** @return The oldest message, or null when the mailbox is empty. */
	public T pop() {
		synchronized (messages) {
			return messages.poll();
		}
	}
}
