package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An image for a {@link PanZoomView}: the content is the image in its own pixels, shown whole at
 * minimum zoom, and at maximum zoom at zoomFactor times the view size (or its own size, if
 * larger).
 */
public class PanZoomableImageView extends ImageView implements PanZoomDelegate {
    private float zoomFactor = 4.0f;
    private final Matrix matrix = new Matrix();

    public PanZoomableImageView(Context context) {
        this(context, null);
    }

    public PanZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanZoomableImageView);
        zoomFactor = a.getFloat(R.styleable.PanZoomableImageView_zoomFactor, zoomFactor);
        a.recycle();
        setScaleType(ScaleType.MATRIX);
    }

    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image changes the content size, so the limits are worked out again.
        if (getParent() instanceof PanZoomView)
            ((PanZoomView) getParent()).recalculateScales();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public PointF getScreenSizeForMinZoom(float viewWidth, float viewHeight) {
        return new PointF(viewWidth, viewHeight);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float viewWidth, float viewHeight) {
        PointF content = getContentSize();
        return new PointF(Math.max(content.x, viewWidth * zoomFactor), Math.max(content.y, viewHeight * zoomFactor));
    }

    @Override
    public PointF getContentSize() {
        Drawable d = getDrawable();
        return d == null ? new PointF() : new PointF(d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    @Override
    public PointF getAnnotationSize() {
        return getContentSize();
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        matrix.setTranslate(-panZoomView.scrollPointContentX(), -panZoomView.scrollPointContentY());
        matrix.postScale(panZoomView.zoomScale(), panZoomView.zoomScale());
        setImageMatrix(matrix);
    }
}
