package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * An ImageView that can stretch its image toward its bounds while keeping the aspect ratio
 * (aspectPreservingStretchHorizontalPct / VerticalPct: 0 keeps the natural size, 1 fills the
 * bounds), dims its image while pressed (dimOnTouch), places it by android:gravity, and keeps the
 * maximum size it was given.
 */
public class TristanImageView extends ImageView {
    private static final int DIMMED_ALPHA = 0x80;

    private float stretchHorizontalPct;
    private float stretchVerticalPct;
    private boolean dimOnTouch;
    private int maximumWidth = Integer.MAX_VALUE;
    private int maximumHeight = Integer.MAX_VALUE;

    public TristanImageView(Context context) {
        this(context, null);
    }

    public TristanImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TristanImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanImageView);
        stretchHorizontalPct = a.getFloat(R.styleable.TristanImageView_aspectPreservingStretchHorizontalPct, 0f);
        stretchVerticalPct = a.getFloat(R.styleable.TristanImageView_aspectPreservingStretchVerticalPct, 0f);
        dimOnTouch = a.getBoolean(R.styleable.TristanImageView_dimOnTouch, false);
        if (a.hasValue(R.styleable.TristanImageView_android_gravity))
            setGravity(a.getInt(R.styleable.TristanImageView_android_gravity, 0));
        a.recycle();
    }

    /**
     * The size of a width x height image in maxWidth x maxHeight: the size that fits, reached only
     * stretchPct of the way when that means growing. A larger image shrinks to fit only when
     * shrinkToFit is set. Example: 100x50 in 400x400 at 0.5 gives 250x125.
     */
    public static Point getStretchedSize(int width, int height, int maxWidth, int maxHeight, float stretchPct, boolean shrinkToFit) {
        Point size = new Point();
        getSizeThatFits(size, width, height, maxWidth, maxHeight);
        if (size.x > width) {
            size.set(Math.round(width + (size.x - width) * stretchPct), Math.round(height + (size.y - height) * stretchPct));
        } else if (!shrinkToFit) {
            size.set(width, height);
        }
        return size;
    }

    /**
     * The largest size of the image's aspect ratio inside maxWidth x maxHeight; 0x0 for an empty
     * image.
     */
    protected static void getSizeThatFits(Point out, int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) {
            out.set(0, 0);
            return;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        out.set(Math.min(maxWidth, Math.round(width * scale)), Math.min(maxHeight, Math.round(height * scale)));
    }

    /**
     * The image scaled to cover maxWidth x maxHeight, cut to that box (as CENTER_CROP shows it).
     */
    protected static void getSizeThatFills(Point out, int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) {
            out.set(0, 0);
            return;
        }
        float scale = Math.max((float) maxWidth / width, (float) maxHeight / height);
        out.set(Math.min(maxWidth, Math.round(width * scale)), Math.min(maxHeight, Math.round(height * scale)));
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        maximumWidth = maxWidth;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        maximumHeight = maxHeight;
    }

    /** Where the fitted image sits: at the top or bottom of the view, else centred (AdView's gravity). */
    public void setGravity(int gravity) {
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        setScaleType(vertical == Gravity.BOTTOM ? ScaleType.FIT_END : vertical == Gravity.TOP ? ScaleType.FIT_START : ScaleType.FIT_CENTER);
    }

    public int getMaximumWidth() {
        return maximumWidth;
    }

    public int getMaximumHeight() {
        return maximumHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable d = getDrawable();
        if ((stretchHorizontalPct <= 0f && stretchVerticalPct <= 0f) || d == null)
            return;
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        if (w <= 0 || h <= 0)
            return;
        int padW = getPaddingLeft() + getPaddingRight(), padH = getPaddingTop() + getPaddingBottom();
        int maxW = Math.min(maximumWidth, MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? w : MeasureSpec.getSize(widthMeasureSpec) - padW);
        int maxH = Math.min(maximumHeight, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? h : MeasureSpec.getSize(heightMeasureSpec) - padH);
        // The side that limits the fit decides which percentage applies.
        boolean widthLimited = (float) maxW / w <= (float) maxH / h;
        Point size = getStretchedSize(w, h, maxW, maxH, widthLimited ? stretchHorizontalPct : stretchVerticalPct, true);
        setMeasuredDimension(resolveSize(size.x + padW, widthMeasureSpec), resolveSize(size.y + padH, heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (dimOnTouch)
            setImageAlpha(isPressed() ? DIMMED_ALPHA : 0xFF);
    }
}
