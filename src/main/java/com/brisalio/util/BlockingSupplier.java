package com.brisalio.util;

import com.google.common.base.Supplier;

/** Hands one value from one thread to another: get() waits until put() has given it. */
public class BlockingSupplier<T> implements Supplier<T> {
	private T value;
	private boolean isSet = false;

	/** @return false when a value was already given (this one is then ignored). */
	public synchronized boolean put(T value) {
		if (isSet) return false;
		this.value = value;
		isSet = true;
		notifyAll();
		return true;
	}

	/** Waits for the value; an interrupted wait gives null. */
	@Override
	public synchronized T get() {
		while (!isSet) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return value;
	}
}
