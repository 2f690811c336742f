package com.brisalio.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Throwables;
import com.brisalio.util.Animations;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;

import java.util.concurrent.Future;

/**
 * A Frame that expects to asynchronously load its
 * content.
 *
 * Override {@link #onLoad()}, {@link #onUnload()}, {@link #onUpdateUI()} and {@link #onUnloadUI()} to implement
 * custom behavior.  Subviews should be put on this view once it moves to the no longer loading state.  Subviews should
 * be cleared from this view once it moves back to the loading state.
 */
public abstract class LazyLoadView extends FrameLayout {

    public static interface Delegate {
        /**
         * Called when the {@link LazyLoadView} has begun the process of loading.
         *
         * @param v the view that invoked the delegate
         */
        public void onLoading(LazyLoadView v);

        /**
         * Called when the LazyLoadView has finished the process of loading; this could be a nop.
         *
         * @param v the view that invoked the delegate
         * @param available idea of how success/failure.  Failure doesn't necessarily have anything to do with errors
         *       and instead just with whether upon return of {@link LazyLoadView#onLoad()} this view has any content
         *       to show.
         */
        public void onLoaded(LazyLoadView v, boolean available);
    }

    /**
     * loading is set while a load task is pending, and loaded once onLoad returned while still
     * wanted. available holds its result, and visible is set once onUpdateUI has run. These flags
     * are changed under this object's lock.
     */
    private boolean loading;
    private boolean loaded;
    private boolean available;
    private boolean visible; // Set once the loaded content has been shown, cleared when it is hidden
    private boolean unloadWhenInvisible;
    private boolean skipLoadAnimation;

    /**
     * Last submitted load task. It is cancelled with interruption whenever a load is superseded or
     * stopped.
     */
    private Future<?> loadingImageFuture;
    private int loadGeneration; // Counts started loads so an older task can tell it is no longer current
    private Delegate delegate;

    /** Prevent duplicate onLoaded callbacks caused by layout while already loaded */
    private int lastLayoutWidth = -1, lastLayoutHeight = -1;

    /**
     * Called when the {@link LazyLoadView} should lazy load its contents.  Will not be called on the UI thread.
     * If this implementation returns false or throws an exception, the view ends up loaded but not available.
     *
     * @return whether the load succeeded in providing the content.
     */
    protected boolean onLoad() {
        return true;
    }

    /**
     * Implementing classes should unload any content loaded from {@link #onLoad()}.  This is called before
     * {@link #onUnloadUI()}.
     */
    protected void onUnload() {}

    /**
     * Called on the UI thread when the items from {@link #onLoad()} should be populated in the view.  Should place the
     * items within the view.
     */
    protected abstract void onUpdateUI();

    /**
     * Called after {@link #onUnload()} on the UI thread to perform any cleanup for the UI elements.  Should clear out
     * all of the elements that were added in {@link #onUpdateUI()}.
     */
    protected abstract void onUnloadUI();

    /**
     * Whether to unload all of the views and data for the LazyLoadView when it becomes invisible.  This should be used
     * carefully since it will blank out the view until it can load again.  Defaults to false.
     */
    public void setUnloadWhenInvisible(boolean unloadWhenInvisible) {
        this.unloadWhenInvisible = unloadWhenInvisible;
    }

    /**
     * Whether to skip the fade animations when content is loaded or hidden.
     */
    public boolean isSkipLoadAnimation() {
        return skipLoadAnimation;
    }

    public void setSkipLoadAnimation(boolean skipLoadAnimation) {
        this.skipLoadAnimation = skipLoadAnimation;
        if (skipLoadAnimation)
            clearAnimation();
    }

    /**
     * Allows someone to hook into this object's notion of loading.
     *
     * @param delegate the delegate to listen to loading state.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;

        // If we're already loading, notify right away
        if (delegate != null) {
            if (loading)
                delegate.onLoading(this);
            // Also, if we're already measured, notify right away
            else if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
                // Replays a finished state, then clears the recorded size so the next layout
                // reports onLoaded again.
                delegate.onLoaded(this, available);
                lastLayoutWidth = lastLayoutHeight = -1;
            }
        }
    }

    public LazyLoadView(Context context) {
        this(context, null);
    }

    public LazyLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);


        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LazyLoadView);
        setSkipLoadAnimation(typedArray.getBoolean(R.styleable.LazyLoadView_skipLoadAnimation, false));
        typedArray.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // If we're loaded and just did a layout which resulted in a size change, notify right away.
        // It is up to the implementing class to only perform post-load positioning when in the available state
        if (delegate != null && loaded
            && (lastLayoutWidth != (right - left) || lastLayoutHeight != (bottom - top))) {
            // The size is recorded only when available, so an unavailable view reports on every
            // layout. A repeat layout at the recorded size is not reported again.
            delegate.onLoaded(this, available);
            if (available) {
                lastLayoutWidth = right - left;
                lastLayoutHeight = bottom - top;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Immediately "fade out" or hide the view by setting an animation so we fade in later as needed
        if (!isSkipLoadAnimation())
            Animations.fadeOut().durationInstant().fillAfter().start(this);

        synchronized (this) {
            // Only a VISIBLE view starts loading here; an INVISIBLE one waits for
            // onVisibilityChanged.
            if (!loading && !loaded && getVisibility() == View.VISIBLE) loadContent();
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (this) {
            // Resetting both flags makes the next attach load again. A running task then finds
            // loading false and does not mark the view loaded.
            loading = false;
            loaded = false;
            visible = false;
            if (loadingImageFuture != null && !loadingImageFuture.isDone())
                loadingImageFuture.cancel(true);
        }

        // Clear out last check sizes since nothing is rendered
        lastLayoutWidth = lastLayoutHeight = -1;

        onUnload();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        synchronized (this) {
            // Also called when an ancestor changes visibility. Any value other than VISIBLE stops
            // or hides the content.
            if (visibility == VISIBLE) loadContent();
            else {
                if (unloadWhenInvisible) invalidateLoad();
                hideContent();
            }
        }
    }

    public synchronized boolean isLoaded() {return loaded && !loading;}

    public synchronized boolean isLoading() {return loading;}

    /**
     * Drops loaded content and, if a load was done or under way, schedules a fresh one. The
     * context must be an Activity when content was loaded.
     */
    public synchronized void invalidateLoad() {
        boolean shouldReload = loaded || loading;
        boolean shouldUnload = loaded;
        loaded = loading = visible = false;

        // Clear out last check sizes since nothing is rendered
        lastLayoutWidth = lastLayoutHeight = -1;

        // Cancel the pending thread if there is one
        if (loadingImageFuture != null && !loadingImageFuture.isDone())
            loadingImageFuture.cancel(true);

        // We should go ahead and unload
        if (shouldUnload) {
            // onUnload runs on the calling thread, and the UI cleanup is posted. The minimum size
            // stays at the current size until loadContent shows content again and resets it to 0.
            onUnload();
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (LazyLoadView.this) {
                        // Make sure nothing has since loaded
                        if (!loaded) {
                            // Lock in our current size
                            setMinimumWidth(getMeasuredWidth());
                            setMinimumHeight(getMeasuredHeight());
                            onUnloadUI();
                        }
                    }
                }
            });
        }

        // Kick off a load if this was previously loaded/loading (and we should reload)
        if (shouldReload) Threading.submitFor(getClass(), new Threading.Task<Class<? extends LazyLoadView>>() {
            @Override
            public void run(Class<? extends LazyLoadView> scope) {
                // The reload runs as a task and checks the state again, since another load may
                // have started in the meantime.
                if (!loaded && !loading && getVisibility() == VISIBLE) loadContent();
            }
        });
    }

    /**
     * Loads the content as necessary.  Does no-ops as necessary.
     *
     * @see #onLoad()
     * @see #onUpdateUI()
     */
    public synchronized void loadContent() {
        // A load already in flight is never restarted.
        if (loading) return;

        // We're done loading, but not visible, if we need to show
        if (loaded) {
            // An unavailable result is hidden and reported. An available one is shown on the UI
            // thread only once, guarded by visible.
            if (!available) {
                hideContent();
                if (delegate != null && loaded) delegate.onLoaded(this, available);
            } else if (!visible) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LazyLoadView.this) {
                            if (!loaded || !available || visible) return; // Make sure nothing has since changed

                            onUpdateUI();

                            // Clear size lock to free up size as needed
                            setMinimumWidth(0);
                            setMinimumHeight(0);

                            // Make the content visible and fade in if needed
                            setVisibility(VISIBLE);
                            if (!isSkipLoadAnimation())
                                Animations.fadeIn().durationMillis(200L).noSkip().start(LazyLoadView.this);
                            visible = true;
                        }
                    }
                });
            }

            return;
        }

        // Okay, we're not already loading, so, lets load
        loading = true;
        final int generation = ++loadGeneration;
        // Delegates hear onLoading before the task is submitted.
        if (delegate != null) delegate.onLoading(this);
        // Cancel the pending thread if there is one
        if (loadingImageFuture != null && !loadingImageFuture.isDone())
            loadingImageFuture.cancel(true);

        loadingImageFuture = Threading.submitFor(getClass(), new Threading.Task<Class<? extends LazyLoadView>>() {

            @Override
            public void run(Class<? extends LazyLoadView> scope) {
                // hideContent or a detach may have cleared loading before the task started.
                if (!loading) return;
                try {
                    boolean success = onLoad();
                    synchronized (LazyLoadView.this) {
                        if (generation == loadGeneration) available = success;
                    }
                } catch (Throwable t) {
                    synchronized (LazyLoadView.this) {
                        if (generation == loadGeneration) available = false;
                    }
                    // available is set false before rethrowing, and the finally block still runs
                    // and settles the state.
                    throw Throwables.propagate(t);
                } finally {
                    synchronized (LazyLoadView.this) {
                        // Only a load that is still wanted is marked loaded. Calling loadContent
                        // again then takes the loaded branch to show or hide the result.
                        if (loading && generation == loadGeneration) {
                            loaded = true;
                            loading = false;
                            loadContent();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops any pending load and hides the content.
     */
    private synchronized void hideContent() {
        // Clearing loading makes a running task skip marking the view loaded.
        loading = false;
        if (loadingImageFuture != null && !loadingImageFuture.isDone())
            loadingImageFuture.cancel(true);

        ViewUtils.postOrCleanup(this, new Runnable() {
            @Override
            public void run() {
                // visible is cleared below before this runs, so it is true only if the content was
                // shown again meanwhile. In that case the fade-out is skipped.
                if (visible || isSkipLoadAnimation()) return;
                Animations.fadeOut().durationInstant().fillAfter().start(LazyLoadView.this);
            }
        });

        visible = false;
    }

}
