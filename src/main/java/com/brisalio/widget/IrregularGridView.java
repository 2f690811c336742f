/*
 * Lays out an ordered stream of child views into gridCount parallel LinearLayouts, always
 * appending the next queued view to whichever grid is shortest along the growth direction, so
 * grids of uneven content stay balanced. Views enter through addGridView into a pending queue and
 * are placed one at a time by a posted add pass. That pass runs only while the shortest grid ends
 * within preloadPages screens of the visible edge, and layout and scroll events from ancestor
 * ScrollHosts keep re-queuing it. With more than one grid, a pass waits while any LazyLoadView
 * child is loading or a layout is pending, because grid sizes are not final yet. A separate posted
 * visibility pass hides placed views outside the preload band and shows those inside it.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brisalio.util.ViewUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IrregularGridView extends LinearLayout implements OnScrollListener {

    /**
     * Number of parallel grids built by rebuildGrids; HORIZONTAL orientation makes them
     * side-by-side columns that grow downward, VERTICAL makes them stacked rows that grow
     * rightward.
     */
    private int gridCount;
    /**
     * How many extra visible-rect lengths beyond the visible edges count as near enough to place
     * and show views; 0 limits both passes to the visible area.
     */
    private int preloadPages;
    private boolean skipLazyLoadAnimation;

    /**
     * Ancestor this view registered with on attach; kept so detach can also unregister from it
     * directly.
     */
    private ScrollHost scroller;
    /**
     * True while any value in lazyLoadViewLoading is true; updated under that map's monitor and
     * checked by each add pass.
     */
    private boolean anyLazyLoadViewsLoading = false;

    /**
     * Set while an add pass is posted but not yet run, so repeated triggers collapse into one
     * posted runnable; guarded by this object's monitor.
     */
    private boolean checkAddMoreViewsQueued = false;
    private boolean offscreenViewUpdateQueued;
    /**
     * One child LinearLayout per grid, in the order they were added as children.
     */
    private final LinkedList<LinearLayout> grids = Lists.newLinkedList();
    /**
     * Views waiting to be placed, consumed from the front, one per add pass.
     */
    private final LinkedList<View> newViews = Lists.newLinkedList();
    /**
     * Views already placed in a grid, in placement order; the visibility pass iterates these.
     */
    private final LinkedList<View> addedViews = Lists.newLinkedList();
    /**
     * Maps each tracked LazyLoadView to whether it is currently loading; entries stay with false
     * after loading ends until the view is removed or all are cleared.
     */
    private final Map<LazyLoadView, Boolean> lazyLoadViewLoading = Maps.newHashMap();

    public IrregularGridView(Context context) {
        this(context, null);
    }

    public IrregularGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Queues any children already present so the rebuild triggered by setGridCount below
        // carries them into the new grids.
        for (int c = 0; c < getChildCount(); c++)
            addGridView(getChildAt(c));

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IrregularGridView);
        // Defaults are two grids and two preload pages when the attributes are absent.
        setGridCount(typedArray.getInt(R.styleable.IrregularGridView_gridCount, 2));
        setPreloadPages(typedArray.getInt(R.styleable.IrregularGridView_preloadPages, 2));
        setSkipLazyLoadAnimation(typedArray.getBoolean(R.styleable.FileImageView_skipLoadAnimation, false));
        typedArray.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Walks every ancestor, registering with each ScrollHost so scrolling at any level
        // triggers passes; scroller ends up holding the outermost one found.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollHost) {
                scroller = (ScrollHost) parent;
                scroller.addOnScrollListener(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollHost)
                ((ScrollHost) parent).removeOnScrollListener(this);
        }
        // Also unregisters from the saved scroller, covering a host that is no longer in the
        // parent chain.
        if (scroller != null)
            scroller.removeOnScrollListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Whenever we get a layout event, we need to queue a check
        scheduleCheckAddMoreViews();
        // A layout moves children, so which views fall in the preload band must be recomputed too.
        scheduleUpdateVisibility();
    }

    @Override
    public void onScroll(ScrollHost scroller) {
        // Whenever we scroll, we need to queue a check
        scheduleCheckAddMoreViews();
        scheduleUpdateVisibility();
    }

    /**
     * Sets the number of grids to show and rebuilds the layout.
     *
     * @param gridCount number of grids (ie columns for horizontal orientation)
     */
    public void setGridCount(int gridCount) {
        this.gridCount = gridCount;
        // Discards the old grids and redistributes every current view across the new count.
        rebuildGrids();
    }

    /**
     * Changes the orientation and rebuilds the grids to match it.
     */
    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // Grid containers use orientation-dependent layout params and orientations, so they must
        // be recreated.
        rebuildGrids();
    }

    public int getGridCount() {
        return gridCount;
    }

    public int getPreloadPages() {
        return preloadPages;
    }

    public void setPreloadPages(int preloadPages) {
        this.preloadPages = preloadPages;
    }

    public boolean isSkipLazyLoadAnimation() {
        return skipLazyLoadAnimation;
    }

    public void setSkipLazyLoadAnimation(boolean skipLazyLoadAnimation) {
        this.skipLazyLoadAnimation = skipLazyLoadAnimation;
    }

    /**
     * Appends v to the pending queue; it is placed only by a later add pass. For a LazyLoadView
     * this sets its delegate, replacing any earlier one.
     */
    public void addGridView(View v) {
        // Track lazy-load views so no add pass runs while any of them is loading
        if (v instanceof LazyLoadView) {
            if (isSkipLazyLoadAnimation())
                ((LazyLoadView) v).setSkipLoadAnimation(true);
            ((LazyLoadView) v).setDelegate(new LazyLoadView.Delegate() {
                @Override
                public void onLoading(LazyLoadView v) {
                    ViewUtils.printIfDebugTag(IrregularGridView.this, "Started loading: %s", v);
                    synchronized (lazyLoadViewLoading) {
                        lazyLoadViewLoading.put(v, true);
                        anyLazyLoadViewsLoading = true;
                    }
                }

                @Override
                public void onLoaded(LazyLoadView v, boolean available) {
                    synchronized (lazyLoadViewLoading) {
                        // put returns the previous value, so the rescan runs only when this view
                        // moves from loading to loaded; onLoaded also fires on later layouts and
                        // from setDelegate, and those repeat calls change nothing here.
                        if (Boolean.TRUE.equals(lazyLoadViewLoading.put(v, false))) {
                            // Check to see if any others are still loading
                            anyLazyLoadViewsLoading = false;
                            // Recomputes the flag from scratch; e.g. with values {A: false, B:
                            // true} it stays true and no pass is scheduled until B reports loaded.
                            for (boolean loading : lazyLoadViewLoading.values()) {
                                if (loading) {
                                    anyLazyLoadViewsLoading = true;
                                    ViewUtils.printIfDebugTag(IrregularGridView.this, "Done loading: %s, others still loading: %s",
                                            v, Collections2.filter(lazyLoadViewLoading.entrySet(), new Predicate<Map.Entry<LazyLoadView, Boolean>>() {
                                        @Override
                                        public boolean apply(Map.Entry<LazyLoadView, Boolean> input) {
                                            return input.getValue();
                                        }
                                    }));
                                    break;
                                }
                            }
                            if (!anyLazyLoadViewsLoading) {
                                ViewUtils.printIfDebugTag(IrregularGridView.this, "Done loading: %s, no more loading, scheduling add pass.", v);
                                // No tracked view is still loading, so the grids' measured lengths
                                // can now decide where the next view goes.
                                scheduleCheckAddMoreViews();
                            }
                        } else ViewUtils.printIfDebugTag(IrregularGridView.this, "Done loading: %s, wasn't marked as loading.", v);
                    }
                }
            });
        }

        newViews.add(v);
        scheduleCheckAddMoreViews();
    }

    public void removeGridView(View v) {
        // When we remove a view, we need to remove it from the queue or the added list
        if (!newViews.remove(v) && addedViews.remove(v))
            rebuildGrids();

        // And remove it from being awaited to load
        synchronized (lazyLoadViewLoading) {
            // If it was still marked loading, its removal may be what every pass was waiting on,
            // so the flag is recomputed and a pass scheduled when nothing else loads.
            if (Boolean.TRUE.equals(lazyLoadViewLoading.remove(v))) {
                // Check to see if any more are still loading
                anyLazyLoadViewsLoading = false;
                for (boolean loading : lazyLoadViewLoading.values()) {
                    if (loading) {
                        anyLazyLoadViewsLoading = true;
                        break;
                    }
                }
                if (!anyLazyLoadViewsLoading)
                    scheduleCheckAddMoreViews();
            }
        }
    }

    /**
     * Detaches delegates before clearing so callbacks from dropped views no longer update
     * lazyLoadViewLoading; the grid containers themselves remain.
     */
    public void removeAllGridViews() {
        // Reset all views
        for (LinearLayout grid : grids) {
            // Remove all of the listeners
            for (int c = 0; c < grid.getChildCount(); c++) {
                View child = grid.getChildAt(c);
                if (child instanceof LazyLoadView)
                    ((LazyLoadView) child).setDelegate(null);
            }
            grid.removeAllViews();
        }
        // Get rid of view listeners
        for (View view : newViews)
            if (view instanceof LazyLoadView)
                ((LazyLoadView) view).setDelegate(null);

        newViews.clear();
        addedViews.clear();
        synchronized (lazyLoadViewLoading) {
            lazyLoadViewLoading.clear();
            anyLazyLoadViewsLoading = false;
        }
    }

    public int getGridViewCount() {
        // Counts both placed and queued views.
        return addedViews.size() + newViews.size();
    }

    public List<View> getGridViews() {
        // Returns placed views in placement order followed by queued views, as an unmodifiable
        // snapshot.
        ImmutableList.Builder<View> gridViews = ImmutableList.builder();
        gridViews.addAll(addedViews);
        gridViews.addAll(newViews);
        return gridViews.build();
    }

    private void scheduleCheckAddMoreViews() {
        synchronized (this) {
            // A pass is already posted and will read the latest state when it runs, so no second
            // runnable is needed.
            if (checkAddMoreViewsQueued) return;
            checkAddMoreViewsQueued = true;
        }

        ViewUtils.printIfDebugTag(this, "Scheduling add pass.");
        ViewUtils.postOrCleanup(this, new Runnable() {
            @Override
            public void run() {
                synchronized (IrregularGridView.this) {
                    // Cleared before running, so triggers raised during the pass, such as the one
                    // after a view is added, post a fresh pass.
                    checkAddMoreViewsQueued = false;
                }

                checkAddMoreViews();
            }
        });
    }

    private void checkAddMoreViews() {
        // With one grid there is no choice of grid, so pending layout or loading does not block;
        // without a handler the view is not attached and sizes are meaningless.
        if ((gridCount > 1 && (anyLazyLoadViewsLoading || isLayoutRequested())) || getHandler() == null)
            // There are some lazy-load views hanging around, someone is waiting to do layout, or we have no handler, so we can't calc height
            ViewUtils.printIfDebugTag(this, "Skipping add pass, gridCount: %d, anyLazyLoadViewsLoading: %s, isLayoutRequested: %s, handler: %s",
                    gridCount, anyLazyLoadViewsLoading, isLayoutRequested(), getHandler());
        else if (newViews.isEmpty())
            // There aren't any new views to add, so there's no point
            ViewUtils.printIfDebugTag(this, "Skipping add pass, no more new views to add.");
        else {
            Rect visibleRect = new Rect();
            // Visible part of this view in its own coordinates, comparable with the grids'
            // positions.
            getLocalVisibleRect(visibleRect);

            // We will add a new view if the shortest grid's bottom is above the visible rect's bottom, plus however much it takes to preload pages visbile content
            int gridEnd;
            int visibleEnd;

            LinearLayout smallestGrid = getSmallestGrid();

            // Grids side by side grow downward, so bottom edges matter; e.g. visible bottom 800,
            // height 800 and preloadPages 2 give visibleEnd 2400, and a shortest grid with top 0
            // and height 2000 ends at 2000, so a view is added.
            if (getOrientation() == HORIZONTAL) {
                gridEnd = smallestGrid.getTop() + smallestGrid.getMeasuredHeight();
                visibleEnd = visibleRect.bottom + visibleRect.height() * preloadPages;
            } else if (getOrientation() == VERTICAL) {
                gridEnd = smallestGrid.getLeft() + smallestGrid.getMeasuredWidth();
                visibleEnd = visibleRect.right + visibleRect.width() * preloadPages;
            } else throw new UnsupportedOperationException("Bad orientation: " + getOrientation());

            // Even the shortest grid already reaches past the preload band, so placing more waits
            // for a scroll or layout.
            if (gridEnd > visibleEnd)
                ViewUtils.printIfDebugTag(this, "Skipping add pass, gridEnd: %d > visibleEnd: %d.", gridEnd, visibleEnd);
            else {
                // Only one view is placed per pass; the layout it causes re-triggers the pass
                // through onLayout until the band is filled or the queue empties.
                View newView = newViews.removeFirst();
                addedViews.add(newView);

                if (newView instanceof LazyLoadView) {
                    synchronized (lazyLoadViewLoading) {
                        // Marked loading here, before the view reports onLoading itself, so any
                        // pass posted in between already waits for this view's size.
                        lazyLoadViewLoading.put((LazyLoadView) newView, true);
                        anyLazyLoadViewsLoading = true;
                    }
                }

                // Add it invisible; the visibility pass decides whether to show it
                newView.setVisibility(INVISIBLE);
                // Appended at the end of the shortest grid, so views keep their queue order within
                // each grid.
                smallestGrid.addView(newView, getGridViewLayoutParams());

                ViewUtils.printIfDebugTag(this, "Added view: %s, scheduling visibility pass.", newView);
                scheduleUpdateVisibility();
            }
        }
    }

    /**
     * Each placed view fills the grid's cross axis and wraps along the grid's growth axis.
     */
    private LayoutParams getGridViewLayoutParams() {
        LayoutParams layoutParams;
        if (getOrientation() == HORIZONTAL)
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        else if (getOrientation() == VERTICAL)
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        else throw new UnsupportedOperationException("Unsupported orientation: " + getOrientation());
        return layoutParams;
    }

    private void scheduleUpdateVisibility() {
        synchronized (this) {
            if (offscreenViewUpdateQueued) return;
            offscreenViewUpdateQueued = true;
        }

        ViewUtils.printIfDebugTag(this, "Scheduling visibility pass.");
        ViewUtils.postOrCleanup(this, new Runnable() {
            @Override
            public void run() {
                synchronized (IrregularGridView.this) {
                    offscreenViewUpdateQueued = false;
                }

                updateVisibility();
            }
        });
    }

    private void updateVisibility() {
        // Without a handler the view is detached and positions cannot be relied on, so visibility
        // is left as is.
        if (getHandler() == null) ViewUtils.printIfDebugTag(this, "Skipping visibility pass: no handler.");
        else {
            ViewUtils.printIfDebugTag(this, "Doing visibility pass.");
            Rect visibleRect = new Rect();
            // getLocalVisibleRect returns false when no part of this view is on screen.
            if (getLocalVisibleRect(visibleRect))
                // Update view visibility based on whether or not they're still onscreen (or near onscreen)
                for (View child : addedViews)
                    if (getOrientation() == HORIZONTAL) {
                        // Shows a child overlapping a band extending preloadPages visible heights
                        // above and below; e.g. top 1000, bottom 1800 and preloadPages 2 give a
                        // band from -600 to 3400, so a child spanning 3000 to 3300 is shown.
                        if (child.getBottom() >= visibleRect.top - visibleRect.height() * preloadPages && child.getTop() <= visibleRect.bottom + visibleRect.height() * preloadPages) {
                            // Checked first so the debug line is printed only on a real change.
                            if (child.getVisibility() != VISIBLE) {
                                ViewUtils.printIfDebugTag(this, "Became visible: %s", child);
                                child.setVisibility(VISIBLE);
                            }
                        } else {
                            if (child.getVisibility() != INVISIBLE) {
                                ViewUtils.printIfDebugTag(this, "Became invisible: %s", child);
                                child.setVisibility(INVISIBLE);
                            }
                        }
                    } else {
                        // Same rule along the horizontal axis for stacked grids that grow
                        // rightward.
                        if (child.getRight() >= visibleRect.left - visibleRect.width() * preloadPages && child.getLeft() <= visibleRect.right + visibleRect.width() * preloadPages) {
                            if (child.getVisibility() != VISIBLE) {
                                ViewUtils.printIfDebugTag(this, "Became visible: %s", child);
                                child.setVisibility(VISIBLE);
                            }
                        } else {
                            if (child.getVisibility() != INVISIBLE) {
                                ViewUtils.printIfDebugTag(this, "Became invisible: %s", child);
                                child.setVisibility(INVISIBLE);
                            }
                        }
                    }
            else if (getWidth() != 0 && getHeight() != 0) {
                // Sized but entirely off screen, so nothing placed needs to be shown.
                ViewUtils.printIfDebugTag(this, "Forcing all to invisible since we are not on-screen.");
                for (View child : addedViews)
                    child.setVisibility(INVISIBLE);
            } else {
                // With zero width or height no meaningful visible rect exists, so every placed
                // view is shown rather than hidden.
                ViewUtils.printIfDebugTag(this, "Forcing all to visible since we have no size.");
                for (View child : addedViews)
                    child.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Picks the grid with the least measured length along the growth axis; ties keep the earliest
     * grid because the comparison is strict. Needs at least one grid.
     */
    private LinearLayout getSmallestGrid() {
        // -1 marks that no grid has been compared yet, since measured sizes are not negative.
        int smallestSize = -1;
        LinearLayout smallestGrid = grids.getFirst();
        for (LinearLayout grid : grids) {
            int gridSize = getGridSize(grid);
            if (smallestSize < 0 || gridSize < smallestSize) {
                smallestSize = gridSize;
                smallestGrid = grid;
            }
        }
        return smallestGrid;
    }

    private int getGridSize(LinearLayout grid) {
        // Measured sizes come from the last measure pass, which is why add passes wait for pending
        // layouts when there are several grids.
        return getOrientation() == HORIZONTAL ? grid.getMeasuredHeight() : grid.getMeasuredWidth();
    }

    private void rebuildGrids() {
        // Field initializers run after the superclass constructor, which can call the overridden
        // setOrientation, so the lists may still be null here.
        if (addedViews == null) return;// rebuild can happen before our initialization

        ViewUtils.printIfDebugTag(this, "Rebuilding grids.");

        // Get all the stored views and count
        List<View> restoreViews = Lists.newLinkedList(addedViews);
        restoreViews.addAll(newViews);
        removeAllGridViews();

        grids.clear();
        // Removes the old grid containers from this view; their children were already removed
        // above.
        removeAllViews();

        for (int g = 0; g < gridCount; g++) {
            LinearLayout grid = new LinearLayout(getContext());
            if (getOrientation() == HORIZONTAL) {
                // Equal weight of 1 makes the grids share the available width.
                grid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
                grid.setOrientation(LinearLayout.VERTICAL);
            } else {
                grid.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
                grid.setOrientation(LinearLayout.HORIZONTAL);
            }
            grids.add(grid);
            addView(grid);
        }

        // Re-add stored views
        for (View restoreView : restoreViews) {
            // Restored views skip the fade so a rebuild does not visibly flash content that was
            // already shown.
            if (restoreView instanceof LazyLoadView)
                ((LazyLoadView) restoreView).setSkipLoadAnimation(true);
            // Re-queues through the normal path, which reattaches delegates; views are then placed
            // again one per pass.
            addGridView(restoreView);
        }
    }
}
