package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A view that turns drags along one axis (horizontal unless isHorizontal says otherwise) into
 * onDrag calls and their end into onDragEnd with the swipe: +1 for a fast fling toward the start
 * (left or up, "next"), -1 toward the end, 0 for a slow release. Touches that begin on children
 * stay theirs until the drag passes the activation distance (isIntercepting is then false);
 * shouldBlockChildTouchEvents can keep children from getting a touch at all, and taps on this
 * view go to onTap.
 */
public abstract class PanSwipeView extends FrameLayout implements GestureDetector.OnGestureListener {
    /**
     * True while this view is watching a touch that its children get (onInterceptTouchEvent);
     * false once the events come to this view itself.
     */
    protected boolean isIntercepting;

    private GestureDetector gestureDetector;
    private boolean dragging;
    private boolean blockChildren;
    private MotionEvent lastEvent;
    private int lastAction;
    private long lastEventTime;

    public PanSwipeView(Context context) {
        super(context);
        init(context);
    }

    public PanSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PanSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(false);
    }

    /** Whether drags move this view at all; checked at each touch. */
    protected boolean shouldScroll() {
        return true;
    }

    protected boolean isHorizontal() {
        return true;
    }

    /** Called as a touch begins. */
    protected void onTouchGestureBegin() {
    }

    /**
     * Whether a touch starting at x (along the axis) is kept from the children.
     */
    protected abstract boolean shouldBlockChildTouchEvents(int x);

    /**
     * A drag: total distance from the touch start (positive toward the end), and the change since
     * the last call (positive toward the start).
     */
    protected abstract void onDrag(float total, float change);

    protected abstract void onDragEnd(int swipe);

    /** A tap at x (along the axis) that no child took. */
    protected abstract void onTap(int x);

    protected float getDistanceToActivateDrag() {
        return getResources().getDimension(R.dimen.drag_distance_activate);
    }

    protected float getVelocityToActivateSwipe() {
        return getResources().getDimension(R.dimen.fling_velocity_activate);
    }

    /**
     * The distance from e1 to e2 along the horizontal or the vertical axis.
     */
    protected float distance(MotionEvent e1, MotionEvent e2, boolean horizontal) {
        return horizontal ? e2.getX() - e1.getX() : e2.getY() - e1.getY();
    }

    private float along(MotionEvent e) {
        return isHorizontal() ? e.getX() : e.getY();
    }

    /**
     * Feeds each event to the gesture detector once, though a touch nobody else takes reaches both
     * onInterceptTouchEvent and onTouchEvent.
     */
    private void feed(MotionEvent ev) {
        if (ev == lastEvent && ev.getActionMasked() == lastAction && ev.getEventTime() == lastEventTime)
            return;
        lastEvent = ev;
        lastAction = ev.getActionMasked();
        lastEventTime = ev.getEventTime();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = false;
            onTouchGestureBegin();
        }
        // onScroll answering true starts (or goes on with) a drag; onFling answering true ends it.
        boolean handled = gestureDetector.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_MOVE && handled)
            dragging = true;
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            if (!(action == MotionEvent.ACTION_UP && handled)) {
                getParent().requestDisallowInterceptTouchEvent(false);
                onDragEnd(0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            blockChildren = shouldBlockChildTouchEvents((int) along(ev));
        if (!shouldScroll() && !blockChildren)
            return false;
        isIntercepting = true;
        feed(ev);
        return blockChildren || dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        isIntercepting = false;
        feed(ev);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (isIntercepting)
            return false;
        onTap((int) along(e));
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || !shouldScroll())
            return false;
        float total = distance(e1, e2, isHorizontal());
        if (!dragging && isIntercepting && Math.abs(total) < getDistanceToActivateDrag())
            return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        onDrag(total, isHorizontal() ? distanceX : distanceY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!dragging)
            return false;
        getParent().requestDisallowInterceptTouchEvent(false);
        float velocity = isHorizontal() ? velocityX : velocityY;
        onDragEnd(Math.abs(velocity) > getVelocityToActivateSwipe() ? -(int) Math.signum(velocity) : 0);
        return true;
    }
}
