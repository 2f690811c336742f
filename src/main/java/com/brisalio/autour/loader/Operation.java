package com.brisalio.autour.loader;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.threading.Notifier;

/**
 * Defines operations that run on a background thread and prepares the operation to wake up when some task in another thread completes or fails.
 */
public abstract class Operation implements Runnable {
	private Notifier notifier = new Notifier();

	private boolean complete = false;
	private boolean cancelled = false;

	/** A default priority for the action. */
	public int getDefaultPriority() {
		// 1000 unless a subclass overrides it.
		return 1000;
	}

	/** @return the notifier for the given process. */
	protected Notifier getNotifier() {
		return notifier;
	}

	/** Block this operation and wait for signal from a parallel thread. */
	protected boolean waitAndCheckComplete() {
		boolean shouldNotify;
		// Flags are read under the lock but the block happens outside it, since markComplete and
		// cancel need the same lock to wake the waiter.
		synchronized (this) {
			shouldNotify = !this.complete && !this.cancelled;
		}

		if (shouldNotify)
			this.notifier.block();

		synchronized (this) {
			// False means the thread woke without completion or cancel, for example when a
			// response arrived.
			return this.complete || this.cancelled;
		}
	}

	/** Declare the operation as finished. */
	public synchronized void markComplete() {
		this.complete = true;

		// The flag is set before waking, so the woken thread sees complete.
		this.notifier.wakeUp();
	}

	/** @return TRUE if the operation was marked complete. */
	public synchronized boolean isComplete() {
		return complete;
	}

	/** Interrupt this operation as cleanly as possible and clear any wait requests. */
	public synchronized void cancel() {
		this.cancelled = true;

		this.notifier.wakeUp();
	}

	/** @return TRUE if this operation was cancelled. */
	public synchronized boolean isCancelled() {
		return cancelled;
	}

	/** Run some code on UI thread. */
	public void runOnUi(final Runnable runnable) {
		Looper mainLooper = Looper.getMainLooper();
		// On the main thread the runnable runs before this returns; elsewhere it is posted and
		// runs later.
		if (mainLooper.getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(runnable);
		}
	}
}
