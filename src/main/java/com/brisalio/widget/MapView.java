package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An offline map: a {@link PanZoomView} over the map image or vector, with an
 * {@link AnnotationLayout} on top that covers the whole view (padding included) and follows the
 * pan and zoom.
 */
public class MapView extends PanZoomView {
    private AnnotationLayout annotationLayout;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        annotationLayout = new AnnotationLayout(context);
        addView(annotationLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AnnotationLayout getAnnotationLayout() {
        return annotationLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        annotationLayout.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        annotationLayout.layout(0, 0, right - left, bottom - top);
    }

    @Override
    protected void panZoomChanged() {
        super.panZoomChanged();
        if (annotationLayout != null)
            annotationLayout.positionAnnotations();
    }
}
