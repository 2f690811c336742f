package com.brisalio.autour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the launcher does, under Robolectric: builds Autour, then keeps the main
 * looper going (the loader works on its own threads) and builds each activity that the app starts,
 * until one of the wanted class is resumed or the time runs out.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /** Prints each activity that the app starts. */
    public static boolean verbose;

    public static ActivityController<Autour> launch() {
        // The device's storage: Robolectric reports no free space unless told.
        org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        return Robolectric.buildActivity(Autour.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static java.util.List<String> visibleTexts(android.view.View view) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        if (view.getVisibility() != android.view.View.VISIBLE)
            return texts;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0)
            texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((android.view.ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Follows the started activities until one of the given class is showing; null on time-out. */
    public static <T extends Activity> T runUntil(Class<T> wanted, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null)
                    continue;
                Class<?> cls;
                try {
                    cls = Class.forName(next.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    continue;
                }
                if (verbose)
                    System.out.println("started: " + cls.getName());
                @SuppressWarnings("unchecked")
                Activity activity = Robolectric.buildActivity((Class<Activity>) cls, next).setup().get();
                if (wanted.isInstance(activity))
                    return wanted.cast(activity);
            }
            Thread.sleep(50);
        }
        return null;
    }
}
