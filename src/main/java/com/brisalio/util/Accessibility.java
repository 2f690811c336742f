package com.brisalio.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

public abstract class Accessibility {
	/** Delay that lets the system speak the window's own change first. */
	private static final int DEFERRED_ANNOUNCEMENT_DELAY = 1000;

	private static boolean isEnabled(View view) {
		final AccessibilityManager manager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		return manager != null && manager.isEnabled();
	}

	/** Speaks the text through the screen reader, when one is on. */
	public static void makeAnnouncement(View view, CharSequence text) {
		if (view != null && text != null && isEnabled(view)) {
			view.announceForAccessibility(text);
		}
	}

	/** Like makeAnnouncement, but after the system's own announcements of a window change. */
	public static void deferAnnouncement(final View view, final CharSequence text) {
		if (view == null) return;
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				makeAnnouncement(view, text);
			}
		}, DEFERRED_ANNOUNCEMENT_DELAY);
	}

	/** Hides the view and everything in it from accessibility services. */
	public static void hideViewAndChildren(View view) {
		if (view != null) {
			ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		}
	}
}
