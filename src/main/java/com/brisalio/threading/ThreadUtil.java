package com.brisalio.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadUtil {
	private static final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * The shared pool for background work. Its tasks may block while they wait for other threads
	 * (downloads, operations), so it grows as needed rather than queueing behind a fixed size.
	 */
	public static final Executor threadpool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "pool-" + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});
}
