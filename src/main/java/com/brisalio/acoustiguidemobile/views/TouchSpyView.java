/*
 * Wraps child views in a frame that reports every touch event they handle to a delegate, without
 * changing how the event is dispatched.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchSpyView extends FrameLayout {

    private Delegate delegate;

    public interface Delegate {
        public void onTouchHandled(TouchSpyView view, MotionEvent event);
    }

    public TouchSpyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchSpyView(Context context) {
        super(context);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Normal dispatch runs first, so the delegate only learns of events the view tree
        // consumed; the original result is returned unchanged.
        boolean wasHandled = super.dispatchTouchEvent(ev);
        if (wasHandled && delegate != null) {
            delegate.onTouchHandled(this, ev);
        }
        return wasHandled;
    }
}
