package com.brisalio.threading;

import android.os.Handler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * A task that waits for mail from another thread. start() calls setupEvent, which sends the
 * requests and returns the mailbox their answers go to; a pool thread then waits for the mail
 * and hands each message to onMailReceived on the handler's thread, until onMailReceived returns
 * true (done) or the task is cancelled. With no mailbox, onMailReceived(null) runs once.
 * Subclasses give the result through future.
 *
 * @param <M> The type of the mail.
 * @param <R> The type of the result.
 */
public abstract class MailboxTask<M, R> implements ICancellableTask {
	protected final SettableFuture<R> future = SettableFuture.create();

	private final Handler handler;
	private final Notifier notifier = new Notifier();
	private volatile boolean done = false;
	private volatile boolean cancelled = false;

	public MailboxTask(Handler handler) {
		this.handler = handler;
	}

	/** Sends the requests whose answers the task waits for; null when there is nothing to wait for. */
	protected abstract Mailbox<M> setupEvent(Notifier notifier);

	/** Handles one message (null when setupEvent gave no mailbox). @return true when the task is done. */
	protected abstract boolean onMailReceived(M mail);

	@Override
	public ListenableFuture<R> start() {
		final Mailbox<M> mailbox = setupEvent(notifier);
		if (mailbox == null) {
			deliver(null);
			return future;
		}
		ThreadUtil.threadpool.execute(new Runnable() {
			@Override
			public void run() {
				while (!done && !cancelled) {
					notifier.block();
					M mail;
					while (!done && !cancelled && (mail = mailbox.pop()) != null) {
						deliver(mail);
					}
				}
			}
		});
		return future;
	}

	private void deliver(final M mail) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (done || cancelled) return;
				if (onMailReceived(mail)) {
					done = true;
					notifier.wakeUp();
				}
			}
		});
	}

	/** Stops waiting: no more mail is handed over, and the future is cancelled. */
	@Override
	public void cancel() {
		cancelled = true;
		notifier.wakeUp();
		future.cancel(false);
	}
}
