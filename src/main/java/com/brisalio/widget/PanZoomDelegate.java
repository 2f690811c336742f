package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * Supplies the view and the sizes a pan and zoom host works with, and receives onPanZoom after
 * each change.
 */
public interface PanZoomDelegate {
    /**
     * Gets the content {@link android.view.View} that is panned and zoomed.
     */
    View getView();

    /**
     * Gets the screen size of the content at minimum zoom.
     */
    PointF getScreenSizeForMinZoom(float zoom, float zoomChange);

    /**
     * Gets the screen size of the content at maximum zoom.
     */
    PointF getScreenSizeForMaxZoom(float zoom, float zoomChange);

    /**
     * Gets the size of the content.
     */
    PointF getContentSize();

    /**
     * Gets the size of the annotation graphics.
     */
    PointF getAnnotationSize();

    /**
     * Called when the view has been panned or zoomed.
     */
    void onPanZoom(PanZoomView panZoomView);
}
