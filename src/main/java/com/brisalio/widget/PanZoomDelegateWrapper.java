package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * Passes every call on to another delegate; subclasses override a call to add to it.
 */
public class PanZoomDelegateWrapper implements PanZoomDelegate {
    protected final PanZoomDelegate delegate;

    public PanZoomDelegateWrapper(PanZoomDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View getView() {
        return delegate.getView();
    }

    @Override
    public PointF getScreenSizeForMinZoom(float viewWidth, float viewHeight) {
        return delegate.getScreenSizeForMinZoom(viewWidth, viewHeight);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float viewWidth, float viewHeight) {
        return delegate.getScreenSizeForMaxZoom(viewWidth, viewHeight);
    }

    @Override
    public PointF getContentSize() {
        return delegate.getContentSize();
    }

    @Override
    public PointF getAnnotationSize() {
        return delegate.getAnnotationSize();
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        delegate.onPanZoom(panZoomView);
    }
}
