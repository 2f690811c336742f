/*
 * Runs tasks on background executors tied to a scope object without keeping that object alive.
 * Each scope gets its own single-thread executor, found by identity in a shared set of weak
 * references, and tasks receive the scope only if it still exists when they run. Scopes freed by
 * the garbage collector are detected through a reference queue on the next lookup, and their
 * executors are shut down then; destroyFor does the same on demand. The class also starts Looper
 * threads and adapts Guava FutureCallback results.
 */
package com.brisalio.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class Threading {
	/**
	 * Guarded by the class lock: every access is inside a static synchronized method.
	 */
	private static final Set<ExecutorScope<?>> executorScopes = Sets.newHashSet();
	/**
	 * Every ExecutorScope registers here, so its entry is enqueued once its scope is collected.
	 */
	private static final ReferenceQueue<Object> collectedScopes = new ReferenceQueue<Object>();
	
	public static <S> Future<?> submitFor(S scope, Task<S> task) {
		// Tasks for the same scope run one at a time, in submission order, on that scope's
		// executor.
		ExecutorScope<S> executorScope = getExecutorScope(scope);
		
		return executorScope.getExecutor().submit(toRunnable(task, executorScope));
	}
	
	public static <S> Future<?> submitFor(S scope, ExecutorService executor, Task<S> task) {
		// Uses the given executor instead, so nothing is registered and destroyFor does not affect
		// these tasks.
		return executor.submit(toRunnable(task, new WeakReference<S>(scope)));
	}
	
	/**
	 * Matches by identity. shutdownNow interrupts the running task and drops queued ones, and
	 * false means no executor was registered for scope. A later submitFor on the same scope
	 * creates a fresh executor.
	 */
	public static synchronized boolean destroyFor(Object scope) {
		for (Iterator<ExecutorScope<?>> i = executorScopes.iterator(); i.hasNext();) {
			ExecutorScope<?> executorScope = i.next();
			
			if (scope == executorScope.get()) {
				executorScope.getExecutor().shutdownNow();
				i.remove();
				
				return true;
			}
		}
		
		return false;
	}
	
	public static <S> Runnable toRunnable(Task<S> task, S scope) {
		return toRunnable(task, new WeakReference<S>(scope));
	}
	
	public static Handler startHandlerThread() {
		final BlockingSupplier<Handler> supplier = new BlockingSupplier<Handler>();
		
		new Thread() {
			@Override
			public void run() {
				// Looper.prepare must run on the new thread before the Handler is built. The
				// result of put decides whether Looper.loop starts, and the caller gets the
				// Handler through supplier.get().
				Looper.prepare();
				
				if (supplier.put(new Handler(Looper.myLooper()))) {
					Looper.loop();
				}
			}
		}.start();
		
		return supplier.get();
	}
	
	public static Supplier<Handler> lazyStartHandlerThread() {
		// Suppliers.memoize starts the thread only on the first get() and returns that same
		// Handler afterwards.
		return Suppliers.memoize(new Supplier<Handler>() {
			@Override
			public Handler get() {
				return startHandlerThread();
			}
		});
	}
	
	/**
	 * Only a weak reference is captured, so queued tasks do not keep the scope alive. If the scope
	 * has been collected by the time the task runs, the task is skipped.
	 */
	private static <S> Runnable toRunnable(final Task<S> task, final WeakReference<S> weakScope) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					S scope = weakScope.get();
					
					if (scope != null) {
						task.run(scope);
					}
				} catch (Throwable t) {
					// Throwables go to Debug.throwIfDebug instead of ending run directly.
					Debug.throwIfDebug(t);
				}
			}
		};
	}
	
	private static synchronized <S> ExecutorScope<S> getExecutorScope(S scope) {
		// The collector clears references without calling clear(), so executors of collected
		// scopes are shut down here. Removal works because Reference keeps identity equals.
		for (Reference<?> collected; (collected = collectedScopes.poll()) != null;) {
			executorScopes.remove(collected);
			((ExecutorScope<?>)collected).getExecutor().shutdownNow();
		}
		
		for (ExecutorScope<?> weakSearchScope : executorScopes) {
			if (scope == weakSearchScope.get()) {
				@SuppressWarnings("unchecked")
				ExecutorScope<S> executorScope = (ExecutorScope<S>)weakSearchScope;
				
				return executorScope;
			}
		}
		
		ExecutorScope<S> weakScope = new ExecutorScope<S>(scope);
		
		executorScopes.add(weakScope);
		
		return weakScope;
	}
	
	public interface Task<S> {
		public void run(S scope);
	}
	
	public static abstract class FutureSuccessCallback implements FutureCallback<Boolean> {
		@Override
		public void onSuccess(Boolean result) {
			// A null result counts as false, as does any failure.
			onCompletion(Boolean.TRUE.equals(result));
		}

		@Override
		public void onFailure(Throwable t) {
			Debug.log(t);
			onCompletion(false);
		}
		
		protected abstract void onCompletion(boolean success);
	}

    /**
     *  Success/Fail presentation with access to the result.
     */
    public static abstract class FailableFutureCallback<V> implements FutureCallback<V> {

        @Override
        public void onSuccess(V result) {
            onCompletion(result);
        }

        @Override
        public void onFailure(Throwable t) {
            Debug.log(t);
            // Failures reach onCompletion as null, the same as a successful null result.
            onCompletion(null);
        }

        protected abstract void onCompletion(V result);
    }

    public static abstract class FutureCallbackAdapter<R> implements FutureCallback<R> {
        @Override
        public void onFailure(Throwable t) {
            Debug.log(t);
        }

        @Override
        public abstract void onSuccess(R result);
    }
	
	private static class ExecutorScope<S> extends WeakReference<S> {
		private final ExecutorService executor = Executors.newSingleThreadExecutor();
		
		public ExecutorScope(S scope) {
			super(scope, collectedScopes);
		}
		
		private ExecutorService getExecutor() {
			return executor;
		}
		
		@Override
		public void clear() {
			// An explicit clear() also stops the executor; garbage collection does not call this
			// method.
			getExecutor().shutdownNow();
			
			super.clear();
		}
	}
}
