package com.brisalio.util;

/**
 * A task that is scheduled at most once at a time: schedule() calls made before the task runs
 * fold into one run. Subclasses say how it is scheduled (e.g. posted to a handler).
 */
public abstract class ScheduleOnceTask implements Runnable {
	private boolean scheduled = false;

	private final Runnable once = new Runnable() {
		@Override
		public void run() {
			synchronized (ScheduleOnceTask.this) {
				scheduled = false;
			}
			ScheduleOnceTask.this.run();
		}
	};

	/** Schedules a run unless one is already pending. */
	public void schedule() {
		synchronized (this) {
			if (scheduled) return;
			scheduled = true;
		}
		scheduleTask(once);
	}

	protected abstract void scheduleTask(Runnable runnable);
}
