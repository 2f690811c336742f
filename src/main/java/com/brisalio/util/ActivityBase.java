/*
 * Base activity adding four services: a static pointer to the activity between onResume and
 * onPause, a screen-dim wake lock released on pause, a switch that swallows touch dispatch, and
 * tracking of runnables posted for views. Posts are recorded per view with weak references, so
 * cleanupPosts or onDestroy can remove them from both the view's handler and the activity handler.
 * onDestroy then strips the content view hierarchy, clearing listeners, drawable callbacks, image
 * drawables and web views, before the framework teardown.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ActivityBase extends FragmentActivity {

    /**
     * Set by onResume and cleared by onPause, so callers can see null between activities.
     */
    private static Activity foregroundActivity = null;

    private PowerManager.WakeLock wakeLock;
    private boolean wakeLockEnabled;
    /**
     * WeakReference does not override equals, so every put adds a new key even for the same view,
     * and lookups need the exact reference object taken from the key set.
     */
    private final Multimap<WeakReference<View>, WeakReference<Runnable>> callbacksByView = HashMultimap.create();

    public static Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * Tries the view's own handler first, which is null while the view is detached, then the
     * activity's main-thread handler. A null view or a failed post returns false and records
     * nothing.
     */
    public boolean postOrCleanup(View view, Runnable runnable, int delayMillis) {
        boolean success = false;
        if (view != null) {
            Handler handler = view.getHandler();
            if (handler != null && handler.postDelayed(runnable, delayMillis)) {
                // posted successfully
                success = true;
            } else if (getHandler().postDelayed(runnable, delayMillis)) {
                // posted to activity handler
                success = true;
            }
            if (success) {
                // track what got posted so we can clean up later
                synchronized (callbacksByView) {
                    // Drops entries whose runnable has already been collected before adding the
                    // new one, so the map does not grow with finished posts.
                    Iterator<WeakReference<Runnable>> iterator = callbacksByView.values().iterator();
                    while(iterator.hasNext()) {
                        if (iterator.next().get() == null) {
                            iterator.remove();
                        }
                    }
                    callbacksByView.put(new WeakReference<View>(view), new WeakReference<Runnable>(runnable));
                }
                return true;
            }
        }
        return success;
    }

    public boolean postOrCleanup(View view, Runnable runnable) {
        return postOrCleanup(view, runnable, 0);
    }

    /**
     * Clean up pending posts (and all their children). The runnables can capture
     * a context, thus leak it, so we have to remove them.
     */
    public void cleanupPosts(View view) {
        synchronized (callbacksByView) {
            Iterator<WeakReference<View>> viewIterator = callbacksByView.keySet().iterator();
            while (viewIterator.hasNext()) {
                WeakReference<View> viewRef = viewIterator.next();
                if (viewRef == null) {
                    break;
                }
                View v = viewRef.get();
                if (v == null) {
                    viewIterator.remove();
                } else if (v == view) {
                    // The key's own reference object is needed here, as equality is by identity.
                    // The runnable is removed from both handlers because the code does not record
                    // which one took it.
                    for (WeakReference<Runnable> runnableRef : callbacksByView.get(viewRef)) {
                        view.removeCallbacks(runnableRef.get());
                        getHandler().removeCallbacks(runnableRef.get());
                    }
                    // Removing a key through the multimap's key set drops all its runnables too.
                    viewIterator.remove();
                }
            }
            // Children are cleaned recursively; re-entering a monitor this thread already holds is
            // allowed, so the nested synchronized block does not block.
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    cleanupPosts(((ViewGroup) view).getChildAt(c));
                }
            }
        }
    }

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    public Handler getHandler() {
        return m_handler;
    }

    public void setWakeLock(boolean enabled) {
        if (wakeLockEnabled != enabled) {
            // Created lazily on the first actual state change; since calls that match the current
            // state do nothing, acquire and release stay paired.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        "Tristan Autour (" + appname() + ")");
            }
            wakeLockEnabled = enabled;
            if (enabled) {
                wakeLock.acquire();
            } else {
                wakeLock.release();
            }
        }
    }

    protected String appname() {
        return getPackageName();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onResume() {
        foregroundActivity = this;
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the lock on every pause, so it is held only while the activity is in front.
        setWakeLock(false);
        foregroundActivity = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        synchronized (callbacksByView) {
            // clean up all lingering runnables, releasing the context
            for (Map.Entry<WeakReference<View>, WeakReference<Runnable>> postEntry : callbacksByView.entries()) {
                // Entries whose view is gone still have their runnable removed from the activity
                // handler.
                View view = postEntry.getKey().get();
                Runnable runnable = postEntry.getValue().get();
                if (runnable != null) {
                    if (view != null) {
                        view.removeCallbacks(runnable);
                    }
                    getHandler().removeCallbacks(runnable);
                }
            }
            callbacksByView.clear();
        }

        // Clear the view hierarchy so the views release their references
        removeAllViewsFromActivity(this);

        super.onDestroy();
    }

    // Undo referencing by removing the full view hierarchy
    public static void removeAllViewsFromActivity(Activity activity) {
        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        unbindViewGroupReferences(root);
        System.gc();
    }

    private static void unbindViewGroupReferences(ViewGroup viewGroup) {
        int nrOfChildren = viewGroup.getChildCount();

        // Children are copied first because removeAllViews empties the group and getChildAt would
        // no longer reach them.
        ArrayList<View> children = Lists.newArrayListWithCapacity(nrOfChildren);
        for (int i = 0; i < nrOfChildren; i++) {
            children.add(viewGroup.getChildAt(i));
        }

        try {
            // Failures are ignored, for example AdapterView throws UnsupportedOperationException
            // here, so the children still get unbound.
            viewGroup.removeAllViews();
        } catch (Throwable ignored) {
        }


        for (View view : children) {
            unbindViewReferences(view);
            if (view instanceof ViewGroup) {
                unbindViewGroupReferences((ViewGroup) view);
            }
        }
    }

    @SuppressWarnings ("deprecation")
    private static void setImageViewBackground(ImageView imageView, Drawable drawable) {
        imageView.setBackgroundDrawable(drawable);
    }

    private static void unbindViewReferences(View view) {

        // set all listeners to null, to lower the leak chances
        try {
            // Each setter is wrapped on its own, so one that throws, as AdapterView does for click
            // listeners, does not skip the rest.
            view.setOnClickListener(null);
        } catch (Throwable ignored) {}
        try {
            view.setOnCreateContextMenuListener(null);
        } catch (Throwable ignored) {}
        try {
            view.setOnFocusChangeListener(null);
        } catch (Throwable ignored) {}
        try {
            view.setOnKeyListener(null);
        } catch (Throwable ignored) {}
        try {
            view.setOnLongClickListener(null);
        } catch (Throwable ignored) {}
        try {
            view.setOnClickListener(null);
        } catch (Throwable ignored) {}

        // detach the background's callback
        Drawable d = view.getBackground();
        if (d != null) {
            // Detaching the callback stops the drawable from holding a reference back to the view.
            d.setCallback(null);
        }

        // if it's an image view, set its image drawable to null
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;

            // set drawable to null
            d = imageView.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }

            // Both the image and the background are cleared after their callbacks are detached.
            imageView.setImageDrawable(null);
            setImageViewBackground(imageView, null);
        }

        // dispose web views
        if (view instanceof WebView) {
            ((WebView)view).destroyDrawingCache();
            ((WebView)view).destroy();
        }

    }

    private boolean block_touch_events = false;

    public boolean isBlockingTouchEvents() {
        return block_touch_events;
    }

    public void setBlockTouchEvents(boolean block_touch_events) {
        this.block_touch_events = block_touch_events;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While blocking, the event is reported unhandled and never reaches any child view.
        if (!block_touch_events) {
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }
}
