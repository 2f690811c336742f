package com.brisalio.util;

import android.util.Log;

import com.brisalio.acoustiguidemobile.BuildConfig;

public abstract class Debug {
	/** The log tag; Autour sets it to the site's name at start-up. */
	public static String tag = "Autour";

	public static void print(String message) {
		Log.d(tag, String.valueOf(message));
	}

	/** Prints only when the caller's debug switch is on. */
	public static void print(String message, boolean enabled) {
		if (enabled) print(message);
	}

	public static void error(String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void log(Throwable t) {
		Log.e(tag, String.valueOf(t.getMessage()), t);
	}

	/** Logs the throwable, and rethrows it in a debug build. */
	public static void throwIfDebug(Throwable t) {
		log(t);
		if (BuildConfig.DEBUG) {
			if (t instanceof RuntimeException) throw (RuntimeException)t;
			if (t instanceof Error) throw (Error)t;
			throw new RuntimeException(t);
		}
	}

	private static String traceName;

	/** Starts method tracing to {@code name}.trace when enabled; one trace runs at a time. */
	public static synchronized void startTrace(String name, boolean enabled) {
		if (!enabled || traceName != null) return;
		traceName = name;
		android.os.Debug.startMethodTracing(name);
	}

	public static synchronized void stopTrace(boolean enabled) {
		if (!enabled || traceName == null) return;
		android.os.Debug.stopMethodTracing();
		traceName = null;
	}
}
