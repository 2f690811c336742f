/*
 * Shows an image decoded from a file that may arrive later as a future, sizing itself from the
 * file's pixel bounds and decoding a bitmap scaled to its measured size. setFileFuture resets the
 * view and waits for the file on a shared pool; once the file arrives a layout is requested,
 * onMeasure reads the bounds through reloadFile, and the measure step then starts
 * TryBitmapRunnable, which waits for visibility before loadBitmap decodes on a second pool or, in
 * synchronous mode, inline. Results reach the UI through assignBitmap, which completes the
 * per-request bitmap future, shows the bitmap and notifies listeners, while endLoading clears the
 * loading tag. A replaced or detached request is dropped by cancelling its file future and by an
 * identity check on it.
 */
package com.brisalio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.util.Animations;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.Debug;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@TargetApi(16)
public class FileImageView extends TristanImageView implements BitmapCache.ICleanup {
    /**
     * Callbacks fired from assignBitmap for every bitmap result, null included, and from
     * endLoading whenever loading finishes or a drawable changes.
     */
    public interface Listener {
        void onBitmapChanged(FileImageView view, Bitmap bm);
        void onEndLoading(FileImageView view);
    }

    /**
     * No-op base for Listener so a caller overrides only the callback it needs.
     */
    public static abstract class Adapter implements Listener{
        @Override public void onEndLoading(FileImageView view) {}
        @Override public void onBitmapChanged(FileImageView view, Bitmap bm) {}
    }

    /**
     * Both pools are static, so all instances share four threads for waiting on files and four for
     * decoding bitmaps.
     */
    private static final ExecutorService fileFuturesExecutor = Executors.newFixedThreadPool(4);
    private static final ExecutorService loadBitmapsExecutor = Executors.newFixedThreadPool(4);
    private static final Random random = new Random();

    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and callbacks may add or
     * remove listeners while the set is being iterated.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    private String name;

    /**
     * Current file request; it is replaced on each setFileFuture, and loaders compare it by
     * identity to drop results of older requests.
     */
    private ListenableFuture<File> fileFuture;
    private final Runnable tryBitmapRunnable = new TryBitmapRunnable();
    private final Point maxSize = new Point();
    private final Point minSize = new Point();
    private final Point desiredSize = new Point();
    private final Point desiredImageSize = new Point();
    /**
     * Holds the decoded bounds of the current file; null means the bounds must be read again,
     * which onMeasure does through reloadFile.
     */
    private BitmapFactory.Options options;
    /**
     * Per-request result future, recreated by setFileFuture and completed by assignBitmap or
     * cancelled by endLoading.
     */
    private SettableFuture<Bitmap> bitmapFuture = SettableFuture.create();

    private int originalWidth, originalHeight;
    private boolean loadSynchronously = false;
    private boolean skipLoadAnimation = false;
    private boolean loadWhenVisible = true;
    /**
     * Set by reloadFile once file bounds are known; the measure step then starts
     * TryBitmapRunnable, which clears it when it loads or gives up.
     */
    private boolean needBitmap;
    private boolean minimal = false;
    private float forcedBoundsAspectRatio = 0.0f;
    private BitmapCache.Quality bitmapQuality = BitmapCache.Quality.SMOOTH;
    private Drawable forceWidthToDrawable;
    private Drawable forceHeightToDrawable;

    /**
     * True while this class itself sets the drawable, so didUpdateDrawable keeps the file's bounds
     * and options instead of taking them from the drawable.
     */
    private boolean settingFromFile;

    public FileImageView(Context context) {
        this(context, null);
    }

    public FileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FileImageView);
        setMinimal(a.getBoolean(R.styleable.FileImageView_minimal, isMinimal()));
        setLoadSynchronously(a.getBoolean(R.styleable.FileImageView_loadSynchronously, isLoadSynchronously()));
        setSkipLoadAnimation(a.getBoolean(R.styleable.FileImageView_skipLoadAnimation, isSkipLoadAnimation()));
        setLoadWhenVisible(a.getBoolean(R.styleable.FileImageView_loadWhenVisible, isLoadWhenVisible()));
        setForcedBoundsAspectRatio(a.getFloat(R.styleable.FileImageView_forcedBoundsAspectRatio, getForcedBoundsAspectRatio()));
        forceWidthToDrawable = a.getDrawable(R.styleable.FileImageView_forceWidthToDrawable);
        forceHeightToDrawable = a.getDrawable(R.styleable.FileImageView_forceHeightToDrawable);
        // The attribute holds an ordinal of BitmapCache.Quality; a value outside the enum's range
        // throws here.
        setBitmapQuality(BitmapCache.Quality.values()[a.getInt(R.styleable.FileImageView_bitmapQuality, getBitmapQuality().ordinal())]);
        a.recycle();
    }

    /**
     * Overwrites the passed params in place with the intrinsic width or height of the forcing
     * drawables before the parent sees them.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (forceWidthToDrawable != null)
            params.width = forceWidthToDrawable.getIntrinsicWidth();
        if (forceHeightToDrawable != null)
            params.height = forceHeightToDrawable.getIntrinsicHeight();

        super.setLayoutParams(params);
    }

    public boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    /**
     * Wraps the file in an already-completed future, so a null file is cleared at once and the
     * returned future completes with null.
     */
    public synchronized ListenableFuture<Bitmap> setFile(File file) {
        return setFileFuture(Futures.immediateFuture(file));
    }

    /**
     * The supplier is called immediately on the calling thread; nothing is deferred.
     */
    @Deprecated
    public void setFile(Supplier<File> supplier) {
        setFile(supplier.get());
    }

    /**
     * Cancelling the previous future makes its pending loads see the cancellation and stop, and
     * their posted results fail the identity check.
     */
    public synchronized ListenableFuture<Bitmap> setFileFuture(ListenableFuture<File> aFileFuture) {
        if (fileFuture != null) {
            fileFuture.cancel(true);
        }

        fileFuture = aFileFuture;
        // Clearing the drawable runs didUpdateDrawable, which resets bounds and calls endLoading;
        // the new bitmap future is created afterwards so that endLoading cancels only the old one.
        setImageDrawable(null);
        bitmapFuture = SettableFuture.create();

        try {
            // A null future, or one already done with a null file, needs no loading: the bitmap
            // future completes with null right away.
            if ((fileFuture == null) || (fileFuture.isDone() && (fileFuture.get() == null))) {
                assignBitmap(null);
                return bitmapFuture;
            }
        } catch (Exception e) {
            // If the fileFuture is in the "Done" state, we shouldn't get an exception here
            assert fileFuture != null;
        }

        // Marks the view as loading for isLoading until endLoading clears the tag.
        setTag(R.id.tag_loading, true);

        ViewUtils.printIfDebugTag(this, "Loading: from file future.");

        // Runs on fileFuturesExecutor; a non-null file only requests layout, and the actual bounds
        // read and decode happen later from onMeasure.
        Futures.addCallback(fileFuture, new Threading.FailableFutureCallback<File>() {
            @Override
            protected void onCompletion(File file) {
                if (file != null)
                    ViewUtils.postRequestLayout(FileImageView.this);
                else {
                    // For a null file, clears both the bitmap future and the drawable on the UI
                    // thread; the drawable is cleared inside settingFromFile so the reset does not
                    // count as a caller-set drawable.
                    ViewUtils.postOrCleanup(FileImageView.this, new Runnable() {
                        @Override
                        public void run() {
                            assignBitmap(null);
                            settingFromFile = true;
                            setImageDrawable(null);
                            settingFromFile = false;
                        }
                    });
                }
            }
        }, fileFuturesExecutor);
        return bitmapFuture;
    }

    public boolean isLoading() {
        return getTag(R.id.tag_loading) != null;
    }

    public boolean isLoadWhenVisible() {
        return loadWhenVisible;
    }

    public void setLoadWhenVisible(boolean loadWhenVisible) {
        this.loadWhenVisible = loadWhenVisible;
    }

    public boolean isMinimal() {
        return minimal;
    }

    /**
     * If set to true, the layout minimum will be used to display the image.
     *
     * @param minimal
     */
    public void setMinimal(boolean minimal) {
        this.minimal = minimal;
    }

    public boolean isLoadSynchronously() {
        return loadSynchronously;
    }

    /**
     * Load the image synchronously [blocks the UI thread].  This should be
     * primarly used with processes on background threads.
     * @param loadSynchronously
     */
    public void setLoadSynchronously(boolean loadSynchronously) {
        this.loadSynchronously = loadSynchronously;
    }

    public boolean isSkipLoadAnimation() {
        return skipLoadAnimation;
    }

    /**
     * Skips the load animation when true, immediately displaying the image.
     * @param skipLoadAnimation
     */
    public void setSkipLoadAnimation(boolean skipLoadAnimation) {
        this.skipLoadAnimation = skipLoadAnimation;
    }

    public void setForcedBoundsAspectRatio(float forcedBoundsAspectRatio) {
        this.forcedBoundsAspectRatio = forcedBoundsAspectRatio;
    }

    public float getForcedBoundsAspectRatio() {
        return forcedBoundsAspectRatio;
    }

    public void setBitmapQuality(BitmapCache.Quality bitmapQuality) {
        this.bitmapQuality = bitmapQuality;
    }

    public BitmapCache.Quality getBitmapQuality() {
        return bitmapQuality;
    }

    /**
     * Returns the file's width when bounds are known or can be read now, otherwise the drawable's
     * intrinsic width, or 0 with no drawable.
     */
    public int getOriginalWidth() {
        if ((options != null) || reloadFile()) {
            return originalWidth;
        } else {
            Drawable d = getDrawable();
            return (d == null) ? 0 : d.getIntrinsicWidth();
        }
    }

    public int getOriginalHeight() {
        if ((options != null) || reloadFile()) {
            return originalHeight;
        } else {
            Drawable d = getDrawable();
            return (d == null) ? 0 : d.getIntrinsicHeight();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        didUpdateDrawable(null);
    }

    /**
     * Uses the resource entry name as the debug name, for example "pkg:drawable/icon" becomes
     * "icon"; an unknown id is logged and the name falls back to the drawable's class name.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        try {
            didUpdateDrawable(getResources().getResourceName(resId).replaceFirst(".*:drawable/", ""));
        } catch (Resources.NotFoundException e) {
            Debug.log(e);
            didUpdateDrawable(null);
        }
    }

    /**
     * Called after every drawable change; for drawables not coming from the file it takes the
     * bounds from the drawable and drops the file options, and it always ends the loading state.
     */
    protected void didUpdateDrawable(String name) {
        Drawable drawable = getDrawable();

        if (!settingFromFile) {
            options = null;
            if (drawable != null) {
                originalWidth = drawable.getIntrinsicWidth();
                originalHeight = drawable.getIntrinsicHeight();
                this.name = (name == null) ? drawable.getClass().getSimpleName() : name;
            } else {
                originalWidth = originalHeight = 0;
                this.name = name;
            }
        }

        if (drawable == null) {
            ViewUtils.printIfDebugTag(this, "Setting: %s, drawable: null", this.name);
        } else {
            ViewUtils.printIfDebugTag(this, "Setting: %s, drawable: %dx%d (from %dx%d)", this.name, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), originalWidth, originalHeight);
        }

        endLoading();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the file bounds if they are not known yet; on success this also sets needBitmap,
        // so the decode starts once this measure completes.
        if (options == null) {
            reloadFile();
        }

        if (options == null) {
            ViewUtils.printIfDebugTag(this, "onMeasure: %s, options=[unknown]", name);
        } else {
            ViewUtils.printIfDebugTag(this, "onMeasure: %s, options=%dx%d S%d (%s)", name, options.outWidth, options.outHeight, options.inSampleSize, options.outMimeType);
        }

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // FIXME: possibly check to see if we have drawables that ignore aspect ratio??

        if ((widthSpecMode == MeasureSpec.EXACTLY) && (heightSpecMode == MeasureSpec.EXACTLY)) {
            // With both sizes exact the view takes the spec sizes; the zero measured sizes are
            // replaced by resolveSize.
            _setMeasuredDimension(0, 0, widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Available content width: an AT_MOST 400 spec with 20 padding gives 380, capped by the
        // maximum width; UNSPECIFIED leaves only the maximum width as the bound.
        int maxWidth = Math.min(getMaximumWidth(), (widthSpecMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : (widthSpecSize - paddingWidth));
        int maxHeight = Math.min(getMaximumHeight(), (heightSpecMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : (heightSpecSize - paddingHeight));

        minSize.set(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());

        // Trust that the minimum exists on the device
        maxSize.set(Math.max(minSize.x, maxWidth), Math.max(minSize.y, maxHeight));

        // If it's exact, take it
        desiredSize.set(isMinimal() ? minSize.x : maxSize.x, isMinimal() ? minSize.y : maxSize.y);

        // An exact side takes the spec size minus padding; without any exact side the desired size
        // is capped at the image's own size, so a 200x100 image in a 380x500 box asks for 200x100.
        if ((widthSpecMode == MeasureSpec.EXACTLY) || (heightSpecMode == MeasureSpec.EXACTLY)) {
            if (widthSpecMode == MeasureSpec.EXACTLY)
                desiredSize.x = widthSpecSize - paddingWidth;
            if (heightSpecMode == MeasureSpec.EXACTLY)
                desiredSize.y = heightSpecSize - paddingHeight;
        } else {
            // Never upscale our desired size, but go down to match the desired size
            desiredSize.set(Math.min(originalWidth, desiredSize.x), Math.min(originalHeight, desiredSize.y));
        }

        // Reshapes the box to the forced width/height ratio along its shorter side: 300x500 with
        // ratio 1.5 becomes 300x200, and 500x300 becomes 450x300.
        if (forcedBoundsAspectRatio != 0f) {
            if (desiredSize.x < desiredSize.y) {
                int desiredHeight = (int) (desiredSize.x / forcedBoundsAspectRatio);
                desiredSize.set(desiredSize.x, desiredHeight);
            } else {
                int desiredWidth = (int) (desiredSize.y * forcedBoundsAspectRatio);
                desiredSize.set(desiredWidth, desiredSize.y);
            }
        }

        // Find the size we want the image to be, but do not exceed desiredSize
        if (getAdjustViewBounds() || !(isMinimal() || (getScaleType() == ScaleType.CENTER_CROP))) {
            if (forcedBoundsAspectRatio == 0f) {
                getSizeThatFits(desiredImageSize, originalWidth, originalHeight, desiredSize.x, desiredSize.y);
            } else {
                if (originalWidth < originalHeight) {
                    getSizeThatFits(desiredImageSize, originalWidth, (int) (originalWidth / forcedBoundsAspectRatio), desiredSize.x, desiredSize.y);
                } else {
                    getSizeThatFits(desiredImageSize, (int) (originalHeight * forcedBoundsAspectRatio), originalHeight, desiredSize.x, desiredSize.y);
                }
            }
        } else {
            if (forcedBoundsAspectRatio == 0f) {
                getSizeThatFills(desiredImageSize, originalWidth, originalHeight, desiredSize.x, desiredSize.y);
            } else {
                if (originalWidth > originalHeight) {
                    getSizeThatFills(desiredImageSize, originalWidth, (int) (originalWidth / forcedBoundsAspectRatio), desiredSize.x, desiredSize.y);
                } else {
                    getSizeThatFills(desiredImageSize, (int) (originalHeight * forcedBoundsAspectRatio), originalHeight, desiredSize.x, desiredSize.y);
                }
            }
        }

        // Don't allow smaller sizes than specified in minSize (including padding)
        _setMeasuredDimension(Math.max(minSize.x, desiredImageSize.x) + paddingWidth, Math.max(minSize.y, desiredImageSize.y) + paddingHeight, widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * resolveSize lets the spec cap or override the wanted size; running the pending bitmap load
     * here makes the decode use the measured size it has just set.
     */
    private void _setMeasuredDimension(int measuredWidth, int measuredHeight, int widthMeasureSpec, int heightMeasureSpec) {
        super.setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measuredHeight, heightMeasureSpec));

        ViewUtils.printIfDebugTag(this, "Measuring: %s, using w: %s, h: %s; max: %dx%d; min: %dx%d; result: %d, %d",
                name,
                ViewUtils.measureSpecToString(widthMeasureSpec),
                ViewUtils.measureSpecToString(heightMeasureSpec),
                getMaximumWidth(),
                getMaximumHeight(),
                getSuggestedMinimumWidth(),
                getSuggestedMinimumHeight(),
                getMeasuredWidth(),
                getMeasuredHeight());

        if (needBitmap) tryBitmapRunnable.run();
    }

    /**
     * Cancelling the file future stops any later load from assigning a bitmap, and removing the
     * callback stops the visibility retries.
     */
    @Override
    protected synchronized void onDetachedFromWindow() {
        if (fileFuture != null) fileFuture.cancel(true);
        if (getHandler() != null) getHandler().removeCallbacks(tryBitmapRunnable);
        ViewUtils.printIfDebugTag(this, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    /**
     * Static scratch rect shared by all instances; only the boolean result of getGlobalVisibleRect
     * is used.
     */
    private static final Rect isVisibleRect = new Rect();

    /**
     * Decides once per measure whether to start the decode, rescheduling itself while the view is
     * hidden.
     */
    private class TryBitmapRunnable implements Runnable {
        @Override public void run() {
            // Removes any queued copy so at most one retry stays pending.
            removeCallbacks(this);

            // Already have the bitmap or being cancelled
            if (!needBitmap || bitmapFuture.isCancelled() || ((fileFuture != null) && fileFuture.isCancelled())) {
                ViewUtils.printIfDebugTag(FileImageView.this, "needBitmap: false, bitmap no longer needed (was: %s, bitmapFuture: %s, fileFuture: %s)", needBitmap, bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending", (fileFuture == null) ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");
                needBitmap = false;
                return;
            }

            // Wait until we're visible before unleashing our ASYNC-TIGERS!
            if (loadWhenVisible && (!ViewUtils.isVisibleToUser(FileImageView.this, false, false) || !getGlobalVisibleRect(isVisibleRect))) {
                // Retries after a random 250 to 749 ms, which spreads out the polling of many
                // hidden views; without a handler no retry is queued.
                if (getHandler() != null) getHandler().postDelayed(this, random.nextInt(500) + 250);
            } else {
                ViewUtils.printIfDebugTag(FileImageView.this, "needBitmap: false, loading bitmap due to visibility (was: %s, loadWhenVisible: %s, bitmapFuture: %s, fileFuture: %s)", needBitmap, loadWhenVisible, bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending", (fileFuture == null) ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");
                needBitmap = false;
                loadBitmap();
            }
        }
    }

    /**
     * Reads only the pixel bounds of a finished file without decoding it, and reports whether any
     * usable size is known.
     */
    public synchronized boolean reloadFile() {
        File file = null;
        if ((fileFuture != null) && fileFuture.isDone()) {
            try {
                // The future is already done, so the short timeout only bounds the call; a failed
                // or cancelled future leaves file null.
                file = fileFuture.get(10L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // A failed or cancelled future leaves no file
            }
        }

        boolean result;
        if (file == null) {
            name = "<empty>";
            // Without a file, a size counts as known only when a drawable exists with nonzero
            // intrinsic bounds.
            result = (getDrawable() != null) && (originalWidth != 0) && (originalHeight != 0);
        } else {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Disabling density scaling keeps outWidth and outHeight as the file's real pixel
            // size.
            options.inScaled = false;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;
            name = StringUtils.strf("%s (%dx%d)", file.getName(), originalWidth, originalHeight);
            ViewUtils.printIfDebugTag(FileImageView.this, "needBitmap: true, file loaded (was: %s, bitmapFuture: %s, fileFuture: %s)", needBitmap, bitmapFuture.isCancelled() ? "cancelled" : bitmapFuture.isDone() ? "done" : "pending", (fileFuture == null) ? "null" : fileFuture.isCancelled() ? "cancelled" : fileFuture.isDone() ? "done" : "pending");
            needBitmap = true;
            // Requests layout only if none is pending, so a call from within onMeasure does not
            // queue a second pass.
            if (!isLayoutRequested()) requestLayout();
            result = true;
        }

        return result;
    }

    private void loadBitmap() {
        if (bitmapFuture.isCancelled() || ((fileFuture != null) && fileFuture.isCancelled())) {
            ViewUtils.printIfDebugTag(this, "Cancelled: %s", name);
            endLoading();
        } else if (isLoadSynchronously()) {
            assignBitmap(loadScaledBitmap());
        } else {
            // Captures the request so a result arriving after setFileFuture has swapped futures is
            // discarded on the UI thread.
            final ListenableFuture<File> requestFileFuture = fileFuture;
            Threading.submitFor(this, loadBitmapsExecutor, new Threading.Task<FileImageView>() {
                @Override public void run(final FileImageView scope) {
                    final Bitmap bitmap = scope.loadScaledBitmap();
                    // A null bitmap, or a failed post of the result, is turned into a null
                    // assignment so the request still ends.
                    if ((bitmap == null) || !ViewUtils.postOrCleanup(scope, new Runnable() {
                        @Override
                        public void run() {
                            if (requestFileFuture == fileFuture) assignBitmap(bitmap);
                        }
                    })) {
                        ViewUtils.postOrCleanup(scope, new Runnable() {
                            @Override
                            public void run() {
                                if (requestFileFuture == fileFuture) assignBitmap(null);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread; a cancelled request only ends loading, while any other result, null
     * included, completes the future, is shown and is passed to listeners.
     */
    private void assignBitmap(Bitmap bitmap) {
        if (bitmapFuture.isCancelled() || ((fileFuture != null) && fileFuture.isCancelled())) {
            ViewUtils.printIfDebugTag(this, "Cancelled: %s", name);
            endLoading();
            return;
        }

        if (bitmap == null) {
            ViewUtils.printIfDebugTag(this, "Cleared: %s", name);
        } else {
            ViewUtils.printIfDebugTag(this, "Setting: %s, async bitmap (%dx%d)", name, bitmap.getWidth(), bitmap.getHeight());
        }

        // If the current future is already completed, a fresh one carrying this bitmap replaces it
        // so later callers of the field see the latest result.
        if (!bitmapFuture.set(bitmap)) {
            bitmapFuture = SettableFuture.create();
            bitmapFuture.set(bitmap);
        }

        // The flag keeps the file's bounds and options when the bitmap change reaches
        // didUpdateDrawable.
        settingFromFile = true;
        setImageBitmap(bitmap);
        settingFromFile = false;
        if (!isSkipLoadAnimation())
            Animations.fadeIn().durationMillis(200).noSkip().start(this);

        for (Listener oneListener : listeners)
            oneListener.onBitmapChanged(this, bitmap);
    }

    /**
     * cancel does nothing to a future that already holds a result, so this only affects requests
     * that never produced one.
     */
    protected synchronized void endLoading() {
        ViewUtils.printIfDebugTag(this, "Done loading: %s", name);
        bitmapFuture.cancel(false);
        setTag(R.id.tag_loading, null);
        for (Listener oneListener : listeners)
            oneListener.onEndLoading(this);
    }

    /**
     * Content width inside padding, never negative; it is 0 before the first measure.
     */
    protected int getDesiredWidth() {
        // No recycling of this value
        return Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
    }

    protected int getDesiredHeight() {
        return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }

    /**
     * Runs on a loader thread unless synchronous loading is on, so the cancelled path posts
     * endLoading to the view's thread.
     */
    protected Bitmap loadScaledBitmap() {
        Bitmap bitmap = null;

        if (bitmapFuture.isCancelled() || ((fileFuture != null) && fileFuture.isCancelled())) {
            ViewUtils.postOrCleanup(this, new Runnable() {
                @Override
                public void run() {
                    endLoading();
                }
            });
        } else {
            File file;
            try {
                // Waits up to one second for the file; a timeout, interruption or failure returns
                // null.
                file = (fileFuture == null) ? null : fileFuture.get(1L, TimeUnit.SECONDS);
            } catch (Exception e) {
                ViewUtils.printIfDebugTag(this, "Loading bitmap: Interrupted: %s", e.toString());
                return bitmap;
            }
            if (file == null) {
                ViewUtils.printIfDebugTag(this, "Loading bitmap: No file.");
            } else {
                int desiredWidth = getDesiredWidth();
                int desiredHeight = getDesiredHeight();

                ViewUtils.printIfDebugTag(this, "Loading bitmap: %s (%dx%d), desired size: %dx%d", file.getName(), originalWidth, originalHeight, desiredWidth, desiredHeight);

                // Decodes towards the measured content size, passing whether the scale type is
                // other than CENTER_CROP.
                bitmap = BitmapCache.get().loadUncached(file, desiredWidth, desiredHeight, (getScaleType() != ScaleType.CENTER_CROP), bitmapQuality);
            }
        }

        return bitmap;
    }

    /**
     * Returns false only when the given bitmap is the one this view currently shows in a
     * BitmapDrawable.
     */
    @Override
    public boolean cleanupCachedBitmap(Bitmap bitmap) {
        return !(getDrawable() instanceof BitmapDrawable) || (bitmap != ((BitmapDrawable) getDrawable()).getBitmap());
    }

    @Override
    public String toString() {
        return ViewUtils.getViewName(this) + ": " + ObjectUtils.ifNotNullElse(name, "<unset>");
    }
}
