package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.brisalio.util.ViewUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A ViewGroup backed by a data set of "hotspots".  Each `HotSpot` is essentially
 * a location in the space defined by the `DataSource` and is placed relative to
 * that location through its `Anchor`. By default, hot spots are centered on the
 * desired location.
 * <p/>
 * Each HotSpot can have two views: an inactive one and an active one.
 * <p/>
 * Only the active `HotSpot` (set through `HotSpotLayout.activate` and cleared
 * through `HotSpotLayout.deactivate`) has its active view displayed. All
 * hot spots have their inactive views displayed.
 */
public class HotSpotLayout extends FrameLayout {

    private DataSource dataSource;

    // Which gestures activate a hot spot.
    private boolean activateOnTouch;
    private boolean activateOnClick;

    // The view id of the child whose bounds the locations are mapped into.
    private int locationsInView;

    // Inactive views, keyed by their hot spot.
    private final Map<HotSpot, View> inactiveHotSpotViews = Maps.newHashMap();

    // The active hot spot (may be null) and its active view.
    private HotSpot activeHotSpot;
    private View activeHotSpotView;


    /******************************************************************************
     * Initializers
     ******************************************************************************/

    public HotSpotLayout(Context context) {
        this(context, null);
    }

    public HotSpotLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotSpotLayout(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);

        // Start with an empty data source.
        setDataSource(new DataSource() {
            @Override
            public Point getLocationBounds() {
                return new Point(0, 0);
            }

            @Override
            protected Collection<? extends HotSpot> createHotSpots() {
                return ImmutableList.of();
            }
        });

        TypedArray attributes = context.obtainStyledAttributes(attrs,
            R.styleable.HotSpotLayout);

        setActivateOnTouch(attributes.getBoolean(R.styleable.HotSpotLayout_activateOnTouch, true));
        setActivateOnClick(attributes.getBoolean(R.styleable.HotSpotLayout_activateOnClick, false));
        setLocationsInView(attributes.getResourceId(R.styleable.HotSpotLayout_locationsInView, 0));

        // The TypedArray must be recycled after its values are read and not used afterwards.
        attributes.recycle();
    }

    /******************************************************************************
	 * Public Methods
	 ******************************************************************************/

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;

        updateHotSpots();
    }

    public void setActivateOnTouch(boolean activateOnTouch) {
        this.activateOnTouch = activateOnTouch;
    }

    public void setActivateOnClick(boolean activateOnClick) {
        this.activateOnClick = activateOnClick;

        if (activateOnClick) {
            // A click on the layout's own background clears the active hot spot.
            this.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deactivate();
                }
            });
        } else {
            this.setClickable(false);
        }
    }

    /**
     * Set the id of the child view whose bounds the hot spot locations are
     * mapped into. If no such child is found, this layout itself is used.
     */
    public void setLocationsInView(int locationsInView) {
        this.locationsInView = locationsInView;
    }

    // convenience
    public void deactivate() {
        activate(null);
    }

    public void activate(HotSpot hotSpot) {
        // Null means no hot spot is active. The update removes any active view.
        this.activeHotSpot = hotSpot;

        updateHotSpots();
    }

    public void updateHotSpots() {
        // The data source creates its collection once and caches it. The same source always yields
        // the same hot spots, so new hot spots need a new DataSource.
        Collection<? extends HotSpot> hotSpots = dataSource.getHotSpots();

        // Remove the views of hot spots that are no longer in the data source.
        Iterator<Map.Entry<HotSpot, View>> it = inactiveHotSpotViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<HotSpot, View> e = it.next();
            // Membership uses HotSpot's equals/hashCode, the same keys the map uses.
            if (!hotSpots.contains(e.getKey())) {
                this.removeView(e.getValue());
                it.remove();
            }
        }

        // Add or replace the inactive view of each hot spot.

        for (final HotSpot hotSpot : hotSpots) {
            View newHotSpotView = hotSpot.getView(false);

            View view;
            if (newHotSpotView == null) {
                // A hot spot that no longer has an inactive view loses its map entry. The old view
                // is then removed from the layout below because it is non-null.
                view = inactiveHotSpotViews.remove(hotSpot);

            } else {
                view = inactiveHotSpotViews.get(hotSpot);
            }

            // Identity comparison. HotSpot caches its views, so the same instance comes back on
            // every update and is not removed and re-added. Only a reset() or a newly created view
            // triggers the swap.
            if (view != newHotSpotView) {
                if (view != null) {
                    this.removeView(view);
                }

                if (newHotSpotView != null) {
                    if (activateOnTouch) {
                        newHotSpotView.setOnTouchListener(new OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent e) {
                                boolean consumed = false;

                                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                                    // Keeps the parent from intercepting the gesture, for example
                                    // to scroll, while the hot spot is held. This requires the
                                    // layout to have a parent. UP or CANCEL releases it.
                                    HotSpotLayout.this.getParent().requestDisallowInterceptTouchEvent(true);
                                    activate(hotSpot);
                                    consumed = true;

                                } else if (e.getAction() == MotionEvent.ACTION_CANCEL ||
                                    e.getAction() == MotionEvent.ACTION_UP) {
                                    HotSpotLayout.this.getParent().requestDisallowInterceptTouchEvent(false);
                                    deactivate();
                                    consumed = true;
                                }

                                // Moves and other actions are not consumed.
                                return consumed;
                            }
                        });
                    }

                    if (activateOnClick) {
                        newHotSpotView.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                activate(hotSpot);
                            }
                        });
                    }

                    this.addView(newHotSpotView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                    // replaces any previous entry for this hot spot
                    inactiveHotSpotViews.put(hotSpot, newHotSpotView);
                }
            }
        }

        // Actives ...

        if (activeHotSpot == null) {
            if (activeHotSpotView != null) {
                this.removeView(activeHotSpotView);
                activeHotSpotView = null;
            }

        } else {
            View newActiveHotSpotView = activeHotSpot.getView(true);

            if (activeHotSpotView != newActiveHotSpotView) {
                if (activeHotSpotView != null) {
                    this.removeView(activeHotSpotView);
                }

                if (newActiveHotSpotView != null) {
                    // Added at the end of the child list, so it draws above the inactive views
                    // already present.
                    this.addView(newActiveHotSpotView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }

                activeHotSpotView = newActiveHotSpotView;
            }
        }
    }

    /******************************************************************************
	 * View Delegate Methods
	 ******************************************************************************/

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // hide the views we'll layout through `layoutHotSpotView' so the
        // default layout doesn't display the view and consequently place it on
        // the screen temporarially.
        for (View hotSpotView : inactiveHotSpotViews.values()) {
            // GONE makes super.onLayout skip these children, so they never appear at the default
            // position. layoutHotSpotView makes each one VISIBLE again once it is placed.
            hotSpotView.setVisibility(View.GONE);
        }

        if (activeHotSpotView != null) {
            activeHotSpotView.setVisibility(View.GONE);
        }

        super.onLayout(changed, l, t, r, b);

        for (Map.Entry<HotSpot, View> e : inactiveHotSpotViews.entrySet()) {
            HotSpot hotSpot = e.getKey();
            View view = e.getValue();

            layoutHotSpotView(hotSpot, view, false);
        }

        // The active view can be null even with an active hot spot when createView(true) returns
        // null.
        if (activeHotSpot != null && activeHotSpotView != null) {
            layoutHotSpotView(activeHotSpot, activeHotSpotView, true);
        }
    }

    // shared from onLayout
    private void layoutHotSpotView(HotSpot hotSpot, View hotSpotView,
                                   boolean active) {
        // Need to now locate the hotSpotView on the view. This requires that we
        // translate the `HotSpot' into the bounds of the layout view as well.

        Point location = hotSpot.getLocation();

        int locX = location.x;
        int locY = location.y;

        int max_x = dataSource.getLocationBounds().x;
        int max_y = dataSource.getLocationBounds().y;

        View containerView = findViewById(locationsInView);
        // if there's no view to contain these, let's rely on this coordinate
        // system (i.e. just place them over these dimensions).
        if (containerView == null) {
            containerView = this;
        }

        // Change the location relative to the intrinsic coordinate space into
        // the required containerView coordinate space.
        if (max_x > 0) {
            // Scales from the data source's space into the container's pixels. Location 50 with
            // bound 200 in a 400-wide container gives 100. The compound assignment truncates back
            // to int. A bound of 0 leaves the coordinate unscaled.
            locX *= (double) containerView.getWidth()/max_x;
        }
        if (max_y > 0) {
            locY *= (double) containerView.getHeight()/max_y;
        }

        // l: left, t: top, r: right, b: bottom
        Anchor anchor = hotSpot.getAnchor(hotSpotView, active, 0, 0);
        // The anchor's corner of a rect at the origin is the offset of the anchor point inside the
        // view, so subtracting it puts that point on the location.
        Point point = anchor.cornerOf(new Rect(0, 0, hotSpotView
            .getMeasuredWidth(), hotSpotView.getMeasuredHeight()));
        // the left has to be relative to our view 'HotSpotLayout' (this),
        // change if the containerView is not ourselves
        int l = locX - point.x + (containerView == this ? 0 : containerView
            .getLeft());
        int t = locY - point.y + (containerView == this ? 0 : containerView
            .getTop());
        int r = l + hotSpotView.getMeasuredWidth();
        int b = t + hotSpotView.getMeasuredHeight();

        // If the view extends beyond the right or bottom edge, ask the hot
        // spot for an anchor that takes the overflow into account, redo the
        // layout computation and remeasure.
        int xOff = Math.min(Math.max(0, r - getWidth()), l);
        int yOff = Math.min(Math.max(0, b - getHeight()), t);
        if (xOff != 0 || yOff != 0) {
            // layout fix up
            // l: left, t: top, r: right, b: bottom

            anchor = hotSpot.getAnchor(hotSpotView, active, xOff, yOff);
            point = anchor.cornerOf(new Rect(0, 0,
                hotSpotView.getMeasuredWidth(), hotSpotView
                .getMeasuredHeight()));
            // the left has to be relative to our view 'HotSpotLayout' (this),
            // change if the containerView is not ourselves
            l = locX - point.x + (containerView == this ? 0 : containerView.getLeft());
            t = locY - point.y + (containerView == this ? 0 : containerView.getTop());
            r = l + hotSpotView.getMeasuredWidth();
            b = t + hotSpotView.getMeasuredHeight();

            // remeasure the view against this layout's size
            measureChild(hotSpotView, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        ViewUtils.printIfDebugTag(this, "Hotspot at: %d, %d [bounds: %d, %d], anchor: %s, layed out at: l=%d, t=%d, r=%d, b=%d",
                location.x, location.y, max_x, max_y,
                anchor, l, t, r, b);

        hotSpotView.layout(l, t, r, b);
        hotSpotView.setVisibility(View.VISIBLE);
    }

    /******************************************************************************
	 * Delegate Protocols
	 ******************************************************************************/

    public static abstract class HotSpot {

        /**
         * Create the "inactive" or "active" view. This method may return null,
         * in which case no view is shown for that state.
         */
        protected abstract View createView(boolean active);

        /**
         * Create the location of this `HotSpot', i.e. the coordinate in the
         * intrinsic coordinates of the `DataSource' that this `HotSpotLayout'
         * is associated with. This method must not return null.
         */
        protected abstract Point createLocation();

        public View getView(boolean active) {
            if (active) {
                if (activeView != null) {
                    return activeView;
                }

                // A null result is not cached, so createView is called again on every request
                // until it returns a view.
                activeView = createView(true);

                return activeView;
            }

            if (inactiveView != null) {
                return inactiveView;
            }

            inactiveView = createView(false);

            return inactiveView;
        }

        private View activeView;
        private View inactiveView;

        public Point getLocation() {
            if (location == null) {
                location = createLocation();
            }

            return location;
        }

        /**
         * @param xOff How far the hotSpotView extends beyond the right edge of the layout.
         * @param yOff How far the hotSpotView extends beyond the bottom edge of the layout.
         */
        public Anchor getAnchor(View hotSpotView, boolean active, int xOff, int yOff) {
            // Defaults to centering and ignores the overflow offsets. Override to pick a different
            // anchor when the view would spill off the right or bottom edge.
            return Anchor.CENTER;
        }

        private Point location;

        /**
         * Clears every cache. The next getView/getLocation recreates them, and the next
         * updateHotSpots swaps in the new view instances.
         */
        public void reset() {
            activeView = null;
            inactiveView = null;
            location = null;
        }
    }

    public static abstract class DataSource {
        public abstract Point getLocationBounds();

        protected abstract Collection<? extends HotSpot> createHotSpots();

        private Collection<? extends HotSpot> hotSpots;

        public Collection<? extends HotSpot> getHotSpots() {
            if (hotSpots == null) {
                hotSpots = createHotSpots();
            }

            return hotSpots;
        }
    }

}
