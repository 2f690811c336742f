package com.brisalio.threading;

import com.google.common.util.concurrent.ListenableFuture;

/** A background task that can be started once and cancelled. */
public interface ICancellableTask {
	/** @return The future of the task's result. */
	ListenableFuture<?> start();

	void cancel();
}
