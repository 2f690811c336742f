package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation layer of a {@link MapView}: it holds the views of its {@link AnnotationDelegate},
 * layer by layer, and places each with its anchor point (from the {@link AnnotationConfig}) on its
 * position on the map, following the pan and zoom. An annotation whose anchor is on screen but
 * whose view reaches past the screen placement rect is placed again by the config.
 */
public class AnnotationLayout extends ViewGroup {
    private AnnotationConfig config = new AnnotationConfig();
    private AnnotationDelegate delegate;
    /** Views by type, then index. */
    private final List<List<View>> annotationViews = new ArrayList<List<View>>();
    /** The zoom at which the views were last updated; NaN forces an update. */
    private float updatedAtZoom = Float.NaN;

    public AnnotationLayout(Context context) {
        super(context);
    }

    public void setConfig(AnnotationConfig config) {
        this.config = config != null ? config : new AnnotationConfig();
        requestLayout();
    }

    public AnnotationConfig getConfig() {
        return config;
    }

    public void setDelegate(AnnotationDelegate delegate) {
        this.delegate = delegate;
        reloadData();
    }

    /**
     * Makes every annotation view anew.
     */
    public void reloadData() {
        removeAllViews();
        annotationViews.clear();
        updatedAtZoom = Float.NaN;
        if (delegate != null) {
            for (int type = 0; type < delegate.getNumberOfAnnotationTypes(); type++) {
                annotationViews.add(new ArrayList<View>());
                createViews(type);
            }
        }
        requestLayout();
    }

    /**
     * Makes the views of a layer, whose list is empty.
     */
    private void createViews(int type) {
        List<View> views = annotationViews.get(type);
        int count = delegate.getNumberOfAnnotations(type);
        for (int index = 0; index < count; index++) {
            final int fType = type, fIndex = index;
            final View view = delegate.getAnnotationView(type, index);
            views.add(view);
            if (view == null)
                continue;
            View clickView = config.annotationViewForClickListener(type, index, view);
            if (clickView != null) {
                clickView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (delegate != null)
                            delegate.onAnnotationActivated(fType, fIndex, view);
                    }
                });
            }
            addView(view, layerEnd(type));
            delegate.updateAnnotationView(type, index, view);
        }
    }

    /**
     * The child index after the last view of this layer and those below it.
     */
    private int layerEnd(int type) {
        int end = 0;
        for (int t = 0; t < type; t++)
            for (View v : annotationViews.get(t))
                if (v != null)
                    end++;
        for (View v : annotationViews.get(type))
            if (v != null && v.getParent() == this)
                end++;
        return Math.min(end, getChildCount());
    }

    /**
     * Updates the views of one layer through the delegate; a layer whose count changed is made
     * anew.
     */
    public void updateAnnotations(int type) {
        if (delegate == null || type >= annotationViews.size())
            return;
        List<View> views = annotationViews.get(type);
        if (views.size() != delegate.getNumberOfAnnotations(type)) {
            for (View v : views)
                if (v != null)
                    removeView(v);
            views.clear();
            createViews(type);
        } else {
            for (int index = 0; index < views.size(); index++)
                if (views.get(index) != null)
                    delegate.updateAnnotationView(type, index, views.get(index));
        }
        requestLayout();
    }

    /**
     * Updates a layer on the UI thread's next turn (for callers on any thread).
     */
    public void setAnnotationViewNeedsUpdate(final int type) {
        post(new Runnable() {
            @Override
            public void run() {
                updateAnnotations(type);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = child.getLayoutParams();
                child.measure(getChildMeasureSpec(childWidthSpec, 0, lp.width), getChildMeasureSpec(childHeightSpec, 0, lp.height));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        positionAnnotations();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Places every annotation for the map's current pan and zoom. When the zoom changed since the
     * last time, the views are updated first (clusters may regroup).
     */
    void positionAnnotations() {
        if (!(getParent() instanceof PanZoomView) || delegate == null)
            return;
        PanZoomView map = (PanZoomView) getParent();
        PanZoomDelegate content = map.getDelegate();
        if (content == null)
            return;
        if (map.zoomScale() != updatedAtZoom) {
            updatedAtZoom = map.zoomScale();
            for (int type = 0; type < annotationViews.size(); type++)
                for (int index = 0; index < annotationViews.get(type).size(); index++)
                    if (annotationViews.get(type).get(index) != null)
                        delegate.updateAnnotationView(type, index, annotationViews.get(type).get(index));
        }
        PointF contentSize = content.getContentSize();
        PointF annotationSize = content.getAnnotationSize();
        float toContentX = annotationSize.x > 0 ? contentSize.x / annotationSize.x : 1f;
        float toContentY = annotationSize.y > 0 ? contentSize.y / annotationSize.y : 1f;
        Rect screen = config.screenPlacementRect(this);
        float zoomFraction = map.maxZoomScale() > map.minZoomScale()
                ? (map.zoomScale() - map.minZoomScale()) / (map.maxZoomScale() - map.minZoomScale()) : 1f;

        for (int type = 0; type < annotationViews.size(); type++) {
            List<View> views = annotationViews.get(type);
            for (int index = 0; index < views.size(); index++) {
                View view = views.get(index);
                Point position = view != null && view.getVisibility() != GONE ? delegate.getAnnotationPosition(type, index) : null;
                if (position == null)
                    continue;
                PointF anchor = map.viewPointFromContentPoint(position.x * toContentX, position.y * toContentY);
                AnnotationConfig.AnnotationPlacement placement = config.annotationPlacement(type, index, view);
                int left = Math.round(anchor.x - placement.xCenter), top = Math.round(anchor.y - placement.yCenter);
                if (screen.contains(Math.round(anchor.x), Math.round(anchor.y))) {
                    int dx = left < screen.left ? left - screen.left : Math.max(0, left + placement.width - screen.right);
                    int dy = top < screen.top ? top - screen.top : Math.max(0, top + placement.height - screen.bottom);
                    if (dx != 0 || dy != 0) {
                        placement = config.annotationUpdateOffscreenPlacement(type, index, view, placement, dx, dy);
                        left = Math.round(anchor.x - placement.xCenter);
                        top = Math.round(anchor.y - placement.yCenter);
                    }
                }
                view.layout(left, top, left + placement.width, top + placement.height);
                float minScale = config.minAnnotationScale(type, index), maxScale = config.maxAnnotationScale(type, index);
                float scale = minScale + (maxScale - minScale) * zoomFraction;
                view.setPivotX(placement.xCenter);
                view.setPivotY(placement.yCenter);
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }
    }
}
