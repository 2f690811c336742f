package com.brisalio.util;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps one user at a time of a shared resource, such as the audio output: a new user's
 * beginExclusiveAccess runs the interrupt of the one before (e.g. pausing the other player).
 * Interrupts are held weakly, so a holder that drops its runnable gives up its turn.
 */
public class ExclusiveManager {
	public enum Access {
		AUDIO
	}

	private static final ExclusiveManager instance = new ExclusiveManager();

	public static ExclusiveManager get() {
		return instance;
	}

	private final Map<Access, WeakReference<Runnable>> holders = new EnumMap<Access, WeakReference<Runnable>>(Access.class);

	public void beginExclusiveAccess(Access access, Runnable interrupt) {
		final Runnable previous;
		synchronized (holders) {
			final WeakReference<Runnable> ref = holders.put(access, new WeakReference<Runnable>(interrupt));
			previous = ref == null ? null : ref.get();
		}
		if (previous != null && previous != interrupt) {
			previous.run();
		}
	}
}
