/*
 * Shows a horizontal row of child views centered on one selected item, with items optionally
 * repeating without end in both directions. A Delegate supplies the items on demand, and the rules
 * in a Config decide how they are placed. Each child carries an ItemTag of item index and
 * repetition, and itemViews holds the children left to right with consecutive tags, so a tag's
 * list position is its distance from the first view's tag. Layout places the selected view at
 * getCenterX() plus xOffset and stacks neighbours outward, adding views until the content width is
 * covered and dropping ones that have scrolled off. Drag, swipe and tap callbacks from
 * PanSwipeView move xOffset and the selection through changeSelection, then animateToZeroOffset
 * slides the row so the selection settles on the center. An inner AccessHelper exposes one virtual
 * accessibility node per item index and turns accessibility focus into selection.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.brisalio.util.Accessibility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class InfiniteSpinner extends PanSwipeView {
    /**
     * Length in milliseconds of the slide that recenters the selection, as passed to
     * TranslateAnimation.setDuration.
     */
    protected static final long K_ANIMATION_DURATION = 200;

    /**
     * Supplies the items: the count bounds every ItemTag index, and views are requested each time
     * a tag needs one, so the same index may be asked for again for another repetition or after
     * its view was removed; the select and deselect callbacks receive the view currently standing
     * for that index.
     */
    public interface Delegate {
        int getSpinnerItemCount(InfiniteSpinner spinner);
        View getSpinnerItemView(InfiniteSpinner spinner, int index);
        void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view);
        void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view);
    }

    /**
     * Optional source of spoken text for the virtual accessibility nodes; when unset,
     * getDescription yields an empty string.
     */
    public interface SpinnerAccessibilityDelegate {
        CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int position);

        /**
         * Used as a String.format pattern that receives the 1-based item position and then the
         * item count.
         */
        String getSpinnerLabelXOfYString(InfiniteSpinner spinner);
    }

    /**
     * Installed by setDelegate when given null, so delegate is not null after construction; its
     * count of zero makes layout and view creation return early.
     */
    private class EmptyDelegate implements Delegate {
        @Override
        public int getSpinnerItemCount(InfiniteSpinner spinner) {
            return 0;
        }

        @Override
        public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
            return new View(InfiniteSpinner.this.getContext());
        }

        @Override
        public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) {
        }

        @Override
        public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) {
        }
    }

    /**
     * Policy hooks with the default behaviour shown; subclass and pass to setConfig to change it.
     * setConfig only stores the object, so changes apply from the next measure, layout or gesture.
     */
    public static class Config {
        /**
         * When false, shouldBlockChildTouchEvents blocks touches outside the selected view.
         */
        public boolean shouldAllowTouchesOnAllItems(InfiniteSpinner spinner) {
            return false;
        }

        /**
         * When false, addViewWithTag refuses tags outside repetition 0, which gives the row two
         * ends where addItemToLeft and addItemToRight stop.
         */
        public boolean shouldRepeatItems(InfiniteSpinner spinner) {
            return true;
        }

        public boolean shouldScroll(InfiniteSpinner spinner) {
            return true;
        }

        /**
         * Read in onDragEnd: when false, a released drag leaves the row at whatever offset it
         * reached instead of recentering.
         */
        public boolean shouldAutoCenterOnSelectedItem(InfiniteSpinner spinner) {
            return true;
        }

        /**
         * When true, the first layout selects item (itemCount - 1) / 2 instead of
         * initiallySelectedItem.
         */
        public boolean shouldInitiallySelectMiddleItem(InfiniteSpinner spinner) {
            return false;
        }

        /**
         * Width used for all spacing math (layout steps, center distances, coverage, off-screen
         * tests), which may differ from the view's own measured width.
         */
        public int getItemWidth(InfiniteSpinner spinner, int index, View view) {
            return view.getMeasuredWidth();
        }

        /**
         * When the spinner is measured, can be used to customize the MeasureSpecs provided to the items, for example, for sizing specific to a given
         * item position.
         * 
         * By default, returns a MeasureSpec with AT_MOST mode to the spinner's max width.
         */
        public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int widthMax, int index, View view) {
            return MeasureSpec.makeMeasureSpec(widthMax, MeasureSpec.AT_MOST);
        }

        /**
         * Out-of-range values are replaced by 0 at first layout, but getSelectedIndex returns this
         * value unchecked until then.
         */
        public int initiallySelectedItem(InfiniteSpinner spinner) {
            return 0;
        }

        /**
         * Number of views kept beyond the visible ones on each side, both when adding in
         * ensureViewsToSelectItem and when trimming in cleanupViews.
         */
        public int extraViewsToPreload(InfiniteSpinner spinner) {
            return 0;
        }
    }

    /**
     * Position of an item in the endless row: index within the delegate's items plus the
     * repetition of the whole list it belongs to. Ordering by repetition, then index, sorts tags
     * in their left-to-right order.
     */
    protected static class ItemTag implements Comparable<ItemTag> {
        public int index;
        public int repetition;

        public ItemTag(int index, int repetition) {
            this.index = index;
            this.repetition = repetition;
        }

        /**
         * Steps d items along the row, carrying into repetition with floor semantics. For count 4,
         * [2,0] plus 3 gives [1,1], and [0,0] plus -1 gives remainder -1 and quotient 0, so both
         * corrections apply and the result is [3,-1]. With count 0 the same tag is returned.
         */
        public ItemTag add(int d, int count) {
            ItemTag tag = this;
            if (count != 0) {
                int indexNew = (index + d) % count;
                int repetitionNew = repetition + (index + d) / count;
                // Java division truncates toward zero, so a negative remainder means one more
                // repetition was crossed going backward.
                if (indexNew < 0) {
                    repetitionNew--;
                }
                if (indexNew < 0) {
                    indexNew += count;
                }
                tag = new ItemTag(indexNew, repetitionNew);
            }
            return tag;
        }

        public int distanceTo(ItemTag next, int count) {
            // Signed item count from this tag to next along the row, the inverse of add for the
            // same count; for count 4, [3,-1] to [1,0] is 1*4 + (1-3) = 2.
            int d = (next.repetition - repetition) * count + (next.index - index);
            return d;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + index;
            result = prime * result + repetition;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ItemTag another = (ItemTag) obj;
            return (compareTo(another) == 0);
        }

        @Override
        public int compareTo(ItemTag another) {
            if (repetition == another.repetition) {
                return index - another.index;
            } else {
                return repetition - another.repetition;
            }
        }

        @Override
        public String toString() {
            return "[" + index + "," + repetition + "]";
        }
    }

    /**
     * Result of ensureView: summed item widths of existing views left and right of the target, the
     * target's width, and its view and position in itemViews.
     */
    public static class Widths {
        public int wLeft = 0;
        public int wRight = 0;
        public int wCenter = 0;
        public int iviewMiddle = 0;
        public View viewMiddle = null;
    }

    protected Config config = new Config();
    protected Delegate delegate;
    protected SpinnerAccessibilityDelegate accessibilityDelegate;
    /**
     * Horizontal pixel shift of the selected view's center from getCenterX(); zero when the
     * selection rests at the center.
     */
    protected int xOffset;
    protected int itemCount;
    /**
     * Child views left to right with consecutive tags; itemViewIndexForTag depends on that
     * contiguity to turn a tag into a list position.
     */
    protected final List<View> itemViews = new ArrayList<View>();
    /**
     * Null until the first layout and again after reloadData; its index drives accessibility focus
     * and getSelectedIndex.
     */
    protected ItemTag tagItemSelected;
    /**
     * List position of the selected view from the last layout; cleanupViews may remove views in
     * front of it afterwards.
     */
    protected int indexMiddle;
    /**
     * Set when changeSelection moves the selection and cleared at each gesture start, so onDragEnd
     * can tell whether the drag already changed the item.
     */
    private boolean selectionHasChanged = false;

    /**
     * Drawable resource ids whose intrinsic size onMeasure imposes exactly on width and height; 0
     * means not forced.
     */
    private int idDrawableWidth = 0;
    private int idDrawableHeight = 0;
    /**
     * Indicator drawn on the center line; its bounds are set during layout and onDraw only paints
     * it.
     */
    protected Drawable drawableArrow = null;
    /**
     * Pixel shift of the center line that getCenterX() applies to item placement and to the arrow.
     */
    private int centerXOffset = 0;
    protected boolean arrowOnTop = true;

    /**
     * True while recentering animations run; layout then skips cleanupViews so views still sliding
     * across the screen are not removed.
     */
    protected boolean animating = false;

    /**
     * Code-only construction skips attribute parsing, so no forced sizes and no arrow.
     */
    public InfiniteSpinner(Context context) {
        super(context);
        init();
    }

    public InfiniteSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromXML(attrs);
    }

    public InfiniteSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromXML(attrs);
    }

    /**
     * Reads the optional styled attributes, then runs the same init as the code-only constructor.
     */
    private void initFromXML(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InfiniteSpinner);
        for (int i = 0, n = a.getIndexCount(); i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.InfiniteSpinner_forceWidthToDrawable) {
                idDrawableWidth = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.InfiniteSpinner_forceHeightToDrawable) {
                idDrawableHeight = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.InfiniteSpinner_arrowDrawable) {
                int idDrawableArrow = a.getResourceId(attr, 0);
                // A missing or zero resource id leaves no arrow.
                if (idDrawableArrow > 0) {
                    drawableArrow = getContext().getResources().getDrawable(idDrawableArrow);
                } else {
                    drawableArrow = null;
                }
            } else if (attr == R.styleable.InfiniteSpinner_arrowOnTop) {
                arrowOnTop = a.getBoolean(attr, true);
            } else if (attr == R.styleable.InfiniteSpinner_centerXOffset) {
                centerXOffset = a.getDimensionPixelOffset(attr, 0);
            }
        }
        a.recycle();

        init();
    }
    
    /**
     * Installs the empty delegate, which also clears views and requests layout, then attaches the
     * helper that supplies virtual accessibility nodes for the items.
     */
    private void init() {
        setDelegate(null);
        accessHelper = new AccessHelper(this);
        ViewCompat.setAccessibilityDelegate(this, accessHelper);
    }

    /**
     * Replaces the item source and discards all views and the selection; when there are items, the
     * next layout rebuilds them and fires onSpinnerItemSelected for the newly created selected
     * view.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = (delegate == null) ? new EmptyDelegate() : delegate;
        reloadData();
    }

    public void setSpinnerAccessibilityDelegate(SpinnerAccessibilityDelegate delegate) {
        this.accessibilityDelegate = delegate;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Fetches a new count and drops every child, so layout starts over from the initial selection
     * with fresh views from the delegate.
     */
    public void reloadData() {
        if (delegate != null) {
            itemCount = delegate.getSpinnerItemCount(this);
        } else {
            itemCount = 0;
        }

        tagItemSelected = null;
        itemViews.clear();
        removeAllViews();
        requestLayout();
    }

    /**
     * Adjusts to a new item count without rebuilding. A selection whose index falls beyond the new
     * count moves to the last item, or clears when the count is zero, and views whose index is out
     * of range are removed. The selection change runs while itemCount still holds the old count,
     * so its wrap-around distance uses that value.
     */
    public void invalidateItemCount() {
        int itemCountNew = delegate.getSpinnerItemCount(this);
        if (tagItemSelected != null) {
            if (tagItemSelected.index >= itemCountNew) {
                if (itemCountNew > 0) {
                    selectIndex(itemCountNew - 1);
                } else {
                    tagItemSelected = null;
                }
            }
        }
        itemCount = itemCountNew;

        Iterator<View> iter = itemViews.iterator();
        while (iter.hasNext()) {
            View view = iter.next();
            ItemTag tag = getTag(view);
            if (tag.index >= itemCount) {
                removeView(view);
                iter.remove();
            }
        }
    }

    /**
     * Selects an item by index and slides it to the center. With repeating items the nearer copy
     * is chosen, ties going forward: for 10 items, moving from index 8 to 1 gives forward 3 and
     * backward -7, so the tag becomes index 1 in the next repetition. Without repetition, or
     * before any selection, repetition 0 is used.
     */
    public void selectIndex(int index) {
        ItemTag tagNew;
        if (config.shouldRepeatItems(this) && (tagItemSelected != null)) {
            int ditemForward;
            int ditemBackward;
            if (index >= tagItemSelected.index) {
                ditemForward = index - tagItemSelected.index;
                ditemBackward = ditemForward - itemCount;
            } else {
                ditemBackward = index - tagItemSelected.index;
                ditemForward = ditemBackward + itemCount;
            }
            if (Math.abs(ditemForward) <= Math.abs(ditemBackward)) {
                tagNew = tagItemSelected.add(ditemForward, itemCount);
            } else {
                tagNew = tagItemSelected.add(ditemBackward, itemCount);
            }
        } else {
            tagNew = new ItemTag(index, 0);
        }

        // changeSelection needs the target's view in itemViews to measure the pixel distance, so
        // missing views up to it are created first.
        ensureView(tagNew, false);
        changeSelection(tagNew);

        // changeSelection has added that distance to xOffset so nothing jumps; the animation then
        // brings it back to zero.
        animateToZeroOffset(true);
    }

    public int getSelectedIndex() {
        // Before the first layout this falls back to the configured initial item without the range
        // check that layout applies.
        return (tagItemSelected != null) ? tagItemSelected.index : config.initiallySelectedItem(this);
    }

    /**
     * Recenters the selection by laying out the final positions at once and then animating every
     * view from its old spot, dx pixels away, back to its new one. easeIn picks an
     * accelerate-decelerate curve; false, passed after a swipe, starts fast and decelerates.
     * Nothing happens when the offset is already zero.
     */
    protected void animateToZeroOffset(boolean easeIn) {
        if (xOffset != 0) {
            animating = true;

            // Remove any views that need to go now that dxPrev == 0.
            cleanupViews();

            // We now know that the selected tag is to be put at zero offset, so set up all our views for
            // that.
            ensureViewsToSelectItem(tagItemSelected, 0);

            // And we want to animate en toto to the new xOffset
            int dx = xOffset;
            xOffset = 0;
            ensureViewsAndLayoutChildren();

            // We animate all child views over.
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                // One listener serves all views, so this runs at the end of each view's animation
                // and requests layout each time.
                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;

                    // Request layout to trigger the removal and re-ensuring of any views we didn't want to
                    // remove during the animation. This will also, for free, add the next views to either end
                    // that we were avoiding adding while the animation was playing.
                    requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
            BaseInterpolator interpolator = easeIn ? new AccelerateDecelerateInterpolator() : new DecelerateInterpolator();
            for (View view : itemViews) {
                // Starts each view shifted by the old offset, where it appeared before the
                // relayout, and slides it to its new position.
                TranslateAnimation anim = new TranslateAnimation(dx, 0, 0, 0);
                anim.setInterpolator(interpolator);
                anim.setDuration(K_ANIMATION_DURATION);
                anim.setAnimationListener(listener);
                view.startAnimation(anim);
            }
        }
    }

    /**
     * Moves the selection to tagNew and keeps the row visually still by adding the
     * center-to-center pixel distance from the old to the new selection to xOffset. Null or
     * unchanged tags are ignored. tagNew must already have a view in itemViews, since its list
     * position is looked up directly.
     */
    private void changeSelection(ItemTag tagNew) {
        if ((tagNew != null) && !tagNew.equals(tagItemSelected)) {
            selectionHasChanged = true;

            int indexViewNew = itemViewIndexForTag(tagNew);
            View selectedNew = itemViews.get(indexViewNew);
            delegate.onSpinnerItemSelected(this, tagNew.index, selectedNew);
            // Virtual accessibility ids are item indices, so focus follows the new index.
            if (accessHelper != null) {
                accessHelper.invalidateRoot();
                accessHelper.requestAccessibilityFocus(tagNew.index);
            }

            int dx = 0;
            if (tagItemSelected != null) {
                // Computed before tagItemSelected is replaced, since distance starts from the old
                // selection's view.
                dx = distance(tagItemSelected, 0, tagNew, 0);
                View selectedOld = itemViews.get(itemViewIndexForTag(tagItemSelected));
                delegate.onSpinnerItemDeselected(this, tagItemSelected.index, selectedOld);
            }

            tagItemSelected = tagNew;
            xOffset += dx;
        }
    }

    /**
     * Width from Config for the item's index, the measure all spacing uses.
     */
    protected int getWidthOfItem(View item) {
        return config.getItemWidth(this, getTag(item).index, item);
    }

    /**
     * Reads the ItemTag stored under R.id.spinner_item_tag; a null view gives null, which
     * changeSelection ignores.
     */
    protected static ItemTag getTag(View item) {
        return (item == null) ? null : (ItemTag) item.getTag(R.id.spinner_item_tag);
    }

    /**
     * Creates, attaches, tags and measures the view for a tag, or returns null when repetition is
     * off and the tag is outside repetition 0, which is how callers detect an end of the row.
     * Measuring here lets getWidthOfItem report a width before the next layout pass.
     */
    protected View addViewWithTag(ItemTag tag) {
        View view = null;
        if (config.shouldRepeatItems(this) || (tag.repetition == 0)) {
            view = delegate.getSpinnerItemView(this, tag.index);
            Accessibility.hideViewAndChildren(view);

            addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            view.setTag(R.id.spinner_item_tag, tag);

            // A spec of 0 is UNSPECIFIED with size 0, used when the spinner wraps its height so
            // the item picks its own; otherwise the item fills the content height exactly.
            int hSpec = 0;
            if (getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
                hSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
            }
            int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            view.measure(config.getViewWidthMeasureSpec(this, contentWidth, tag.index, view), hSpec);
        }
        return view;
    }

    /**
     * Pixel distance between two item centers plus the difference of the given offsets, found by
     * walking itemViews from one view to the other and summing widths, counting only half of each
     * endpoint. For widths 100, 60 and 80 at positions 0 to 2, going from 0 to 2 gives 50 + 60 +
     * 40 = 150, and going back gives -150. Both tags must have views in itemViews.
     */
    private int distance(ItemTag tagFrom, int offsetFrom, ItemTag tagTo, int offsetTo) {
        int dx = offsetTo - offsetFrom;

        int indexFrom = itemViewIndexForTag(tagFrom);

        int indexTo = indexFrom + tagFrom.distanceTo(tagTo, itemCount);
        // With equal tags di is 0 and the loop does not run, leaving just the offset difference.
        int di = Integer.signum(indexTo - indexFrom);
        for (int index = indexFrom; index != indexTo + di; index += di) {
            View viewScan = itemViews.get(index);
            int w = getWidthOfItem(viewScan);
            if ((index == indexFrom) || (index == indexTo)) {
                w /= 2;
            }
            dx += w * di;
        }

        return dx;
    }

    /**
     * Converts a tag to a list position as its distance from the first view's tag, relying on
     * consecutive tags. Returns -1 when there are no items or no views, or when the tag lies past
     * the last view; a tag before the first view yields a negative distance.
     */
    private int itemViewIndexForTag(ItemTag tag) {
        if (itemCount == 0)
            return -1;

        if (itemViews.size() == 0) {
            return -1;
        }
        ItemTag tagFirst = getTag(itemViews.get(0));

        int index = tagFirst.distanceTo(tag, itemCount);
        if (index >= itemViews.size()) {
            index = -1;
        }
        return index;
    }

    /**
     * Makes sure a view exists for tagEnsure and reports widths around it. Existing views are
     * sorted into left, right or match by tag order. A missing target is reached by adding views
     * one at a time outward: from the right edge when the views to its left have nonzero total
     * width, from the left edge when those to its right do, or as a lone view when neither side
     * has width, keeping tags consecutive. markAsSelected fires onSpinnerItemSelected for the
     * selected index with a newly created view, so callers pass the selected tag with it.
     */
    protected Widths ensureView(ItemTag tagEnsure, boolean markAsSelected) {
        Widths widths = new Widths();

        if (itemCount == 0) {
            return widths;
        }

        // Scan for the view with our tagEnsure. Count widths on each side.
        for (View itemView : itemViews) {
            ItemTag tag = getTag(itemView);
            int cmp = tag.compareTo(tagEnsure);
            if (cmp < 0) {
                widths.wLeft += getWidthOfItem(itemView);
                widths.iviewMiddle += 1;
            } else if (cmp > 0) {
                widths.wRight += getWidthOfItem(itemView);
            } else {
                assert (widths.viewMiddle == null);
                widths.wCenter = getWidthOfItem(itemView);
                widths.viewMiddle = itemView;
            }
        }

        if (widths.viewMiddle == null) {
            if (widths.wLeft > 0) {
                // Add new views until we have one with our given tag.
                ItemTag tagPrev = getTag(itemViews.get(itemViews.size() - 1));

                while (tagPrev.compareTo(tagEnsure) < 0) {
                    ItemTag tagNext = tagPrev.add(1, itemCount);
                    widths.viewMiddle = addViewWithTag(tagNext);
                    itemViews.add(widths.viewMiddle);
                    tagPrev = tagNext;
                }
                widths.iviewMiddle = itemViews.size() - 1;
            } else if (widths.wRight > 0) {
                // Add new views until we have one with our given tag.
                ItemTag tagPrev = getTag(itemViews.get(0));
                while (tagPrev.compareTo(tagEnsure) > 0) {
                    ItemTag tagNext = tagPrev.add(-1, itemCount);
                    widths.viewMiddle = addViewWithTag(tagNext);
                    itemViews.add(0, widths.viewMiddle);
                    tagPrev = tagNext;
                }
                widths.iviewMiddle = 0;
            } else {
                // Just add this view. It doesn't matter which side...
                widths.viewMiddle = addViewWithTag(tagEnsure);
                itemViews.add(widths.viewMiddle);
                widths.iviewMiddle = 0;
            }
            widths.wCenter = getWidthOfItem(widths.viewMiddle);
            if (markAsSelected) {
                delegate.onSpinnerItemSelected(this, tagItemSelected.index, widths.viewMiddle);
            }
        }

        return widths;
    }

    /**
     * Fills the row around the selected tag for a given offset and returns the selected view's
     * list position, or -1 with no items. Each side needs enough width to reach the spinner's edge
     * from the selected view's edge: with width 400, no center shift, selected width 100 and
     * xOffset 30, the left needs 200 - 50 + 30 = 180 pixels and the right 400 - 200 - 50 - 30 =
     * 120. Views are added until covered or an end is hit, then topped up to extraViewsToPreload
     * spare views per side.
     */
    protected int ensureViewsToSelectItem(ItemTag tagSelected, int xOffset) {
        if (itemCount == 0)
            return -1;

        // Make sure at least one view with our tag exists.
        Widths widths = ensureView(tagSelected, true);

        int wLeftDesired = getCenterX() - widths.wCenter / 2 + xOffset;
        int wRightDesired = getWidth() - getCenterX() - widths.wCenter / 2 - xOffset;

        // Add views to the left and right for now.
        while (widths.wLeft < wLeftDesired) {
            if (!addItemToLeft(widths)) {
                break;
            }
        }
        while (widths.wRight < wRightDesired) {
            if (!addItemToRight(widths)) {
                break;
            }
        }

        // Counts views on the left lying wholly beyond the needed width; those already count as
        // preloaded extras.
        int iviewLeftToRemove = 0;
        int wLeftUnused = 0;
        for (int iview = widths.iviewMiddle - 1; iview >= 0; iview--) {
            View view = itemViews.get(iview);
            if (wLeftUnused >= wLeftDesired) {
                iviewLeftToRemove = iview + 1;
                break;
            }
            wLeftUnused += getWidthOfItem(view);
        }

        int iviewRightToRemove = 0;
        int wRightUnused = 0;
        for (int iview = widths.iviewMiddle + 1; iview < itemViews.size(); iview++) {
            View view = itemViews.get(iview);
            if (wRightUnused >= wRightDesired) {
                iviewRightToRemove = itemViews.size() - iview;
                break;
            }
            wRightUnused += getWidthOfItem(view);
        }

        // Only the shortfall is added: with 2 extras wanted and 1 surplus view on a side, one more
        // view is added there.
        int extrasTotal = config.extraViewsToPreload(this);

        int extraLeft = extrasTotal - iviewLeftToRemove;
        while (extraLeft > 0) {
            if (!addItemToLeft(widths)) {
                break;
            }
            extraLeft--;
        }

        int extraRight = extrasTotal - iviewRightToRemove;
        while (extraRight > 0) {
            if (!addItemToRight(widths)) {
                break;
            }
            extraRight--;
        }

        return widths.iviewMiddle;
    }

    /**
     * Appends the neighbour after the last view and widens the right side; false at the end of a
     * non-repeating row. Needs at least one view.
     */
    protected boolean addItemToRight(Widths widths) {
        ItemTag tagPrev = getTag(itemViews.get(itemViews.size() - 1));
        ItemTag tagNext = tagPrev.add(1, itemCount);
        View view = addViewWithTag(tagNext);
        boolean result;
        if (view == null) {
            result = false;
        } else {
            widths.wRight += getWidthOfItem(view);
            itemViews.add(view);
            result = true;
        }
        return result;
    }

    /**
     * Prepends the neighbour before the first view; the selected view moves one place right, so
     * iviewMiddle is incremented.
     */
    protected boolean addItemToLeft(Widths widths) {
        ItemTag tagPrev = getTag(itemViews.get(0));
        ItemTag tagNext = tagPrev.add(-1, itemCount);
        View view = addViewWithTag(tagNext);
        boolean result;
        if (view == null) {
            result = false;
        } else {
            widths.wLeft += getWidthOfItem(view);
            itemViews.add(0, view);
            widths.iviewMiddle += 1;
            result = true;
        }
        return result;
    }

    /**
     * Removes views that lie off screen according to their current layout positions, keeping
     * extraViewsToPreload of them on each side. Item extents come from the Config width centered
     * on each view's center, as layout places them.
     */
    protected void cleanupViews() {
        int iitemMaxToRemoveLeft = -1;
        int iitemMaxToRemoveRight = -1;
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);
            int centerX = view.getLeft() + view.getWidth() / 2;
            int itemLeft = centerX - getWidthOfItem(view) / 2;
            int itemRight = centerX + getWidthOfItem(view) / 2;

            // Keeps updating, so this ends as the last view wholly left of the spinner.
            if (itemRight < 0) {
                // This view is passed already!
                iitemMaxToRemoveLeft = i;
            }
            // The first view starting past the right edge ends the scan, since all later views lie
            // further right.
            if (itemLeft > getRight()) {
                // Passed this view as well.
                iitemMaxToRemoveRight = i;
                break;
            }
        }

        // Remove all the views to the right.
        if (iitemMaxToRemoveRight >= 0) {
            // Skips the first off-screen views as extras: with 1 extra and the first off-screen
            // view at position 5, positions 6 onward are removed. The right side is trimmed first
            // so the left indices found above stay valid.
            iitemMaxToRemoveRight += config.extraViewsToPreload(this);
            while (itemViews.size() > iitemMaxToRemoveRight) {
                View view = itemViews.get(iitemMaxToRemoveRight);
                itemViews.remove(iitemMaxToRemoveRight);
                removeView(view);
            }
        }

        // Now remove views to the left
        iitemMaxToRemoveLeft -= config.extraViewsToPreload(this);
        // With 1 extra and views 0 to 2 off screen on the left, the bound drops from 2 to 1 and
        // two views go, each taken from the front. A side with no off-screen views stays negative
        // and removes nothing.
        if (iitemMaxToRemoveLeft >= 0) {
            for (int i = 0; i <= iitemMaxToRemoveLeft; i++) {
                View view = itemViews.get(0);
                itemViews.remove(0);
                removeView(view);
            }
        }
    }

    public int getCenterXOffset() {
        return centerXOffset;
    }

    public void setCenterXOffset(int centerXOffset) {
        this.centerXOffset = centerXOffset;
    }

    /**
     * Horizontal point where the selected item's center rests, shifted by centerXOffset.
     */
    public int getCenterX() {
        return getWidth() / 2 + centerXOffset;
    }

    public int getCenterY() {
        return getHeight() / 2;
    }

    /**
     * Layout passes reuse the children's existing measurements instead of remeasuring them.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureViewsAndLayoutChildren(false);
    }

    /**
     * Used by drag and recentering, which lay out directly without a measure pass, so children are
     * remeasured to their boxes.
     */
    protected void ensureViewsAndLayoutChildren() {
        ensureViewsAndLayoutChildren(true);
    }

    /**
     * Optionally remeasures the view to exactly the given box before placing it.
     */
    protected void relayout(View view, int l, int t, int r, int b, boolean remeasure) {
        if (remeasure) {
            view.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        view.layout(l, t, r, b);
    }

    /**
     * Centers the view's measured size on (itemX, itemY), with an odd extra pixel going right or
     * down: width 51 at itemX 100 spans 75 to 126.
     */
    protected void relayout(View view, int itemX, int itemY, boolean remeasure) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        int itemLeft = itemX - w / 2;
        int itemRight = itemX + w / 2 + w % 2;
        int itemTop = itemY - h / 2;
        int itemBottom = itemY + h / 2 + h % 2;

        relayout(view, itemLeft, itemTop, itemRight, itemBottom, remeasure);
    }

    /**
     * Picks an initial selection on first use, fills the row, then places the selected view at
     * getCenterX() + xOffset and walks outward on each side. Also positions the arrow, and trims
     * off-screen views unless an animation is running.
     */
    protected void ensureViewsAndLayoutChildren(boolean remeasure) {
        if (tagItemSelected == null) {
            xOffset = 0;
            if (!config.shouldInitiallySelectMiddleItem(this)) {
                int initiallySelected = config.initiallySelectedItem(this);
                // An out-of-range initial index falls back to 0, checked against the delegate's
                // live count.
                if ((initiallySelected < 0) || (initiallySelected >= delegate.getSpinnerItemCount(this))) {
                    initiallySelected = 0;
                }
                tagItemSelected = new ItemTag(initiallySelected, 0);
            } else {
                // Middle item, rounding down: 4 items select index 1.
                tagItemSelected = new ItemTag((itemCount - 1) / 2, 0);
                // Handle the case of an even number of items.
                if ((itemCount % 2 == 0) && (!config.shouldAutoCenterOnSelectedItem(this) || !config.shouldScroll(this))) {
                    Widths widths = ensureView(tagItemSelected, true);
                    xOffset = -widths.wCenter / 2;
                }
            }
        }
        indexMiddle = ensureViewsToSelectItem(tagItemSelected, xOffset);
        int itemY = getCenterY();

        if (indexMiddle >= 0) {
            View view = itemViews.get(indexMiddle);
            int itemX = getCenterX() + xOffset;
            relayout(view, itemX, itemY, remeasure);
            // Each step moves by half the previous view's Config width plus half the next one's,
            // so neighbouring items touch edge to edge.
            for (int index = indexMiddle - 1; index >= 0; index--) {
                itemX -= getWidthOfItem(view) / 2;
                view = itemViews.get(index);
                itemX -= getWidthOfItem(view) / 2;
                relayout(view, itemX, itemY, remeasure);
            }

            // Restarts from the selected view so the right-hand walk steps from its width.
            view = itemViews.get(indexMiddle);
            itemX = getCenterX() + xOffset;
            for (int index = indexMiddle + 1; index < itemViews.size(); index++) {
                itemX += getWidthOfItem(view) / 2;
                view = itemViews.get(index);
                itemX += getWidthOfItem(view) / 2;
                relayout(view, itemX, itemY, remeasure);
            }
        }

        if (drawableArrow != null) {
            int wArrow = drawableArrow.getIntrinsicWidth();
            int hArrow = drawableArrow.getIntrinsicHeight();

            // The arrow is centered on the same center line as the items, at the top or bottom
            // edge.
            int xArrow = getCenterX() - wArrow / 2;
            int yArrow = 0;
            if (!arrowOnTop) {
                yArrow = getHeight() - hArrow;
            }
            drawableArrow.setBounds(xArrow, yArrow, xArrow + wArrow, yArrow + hArrow);
        }

        // During animation, views laid out off screen are still visibly sliding, so trimming waits
        // for the requestLayout that each animation end issues.
        if (!animating) {
            cleanupViews();
        }
    }

    /**
     * Sizes the spinner to the width spec, or a forced drawable width, and to the tallest item
     * plus padding. When the height id equals the width id, the width drawable also forces the
     * height; when it differs and is 0, the height is not forced even if the width was.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Do we have any forced width/height drawables?
        Drawable drawable = null;
        if (idDrawableWidth != 0) {
            drawable = getResources().getDrawable(idDrawableWidth);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(drawable.getIntrinsicWidth(), MeasureSpec.EXACTLY);
        }
        if (idDrawableHeight != idDrawableWidth) {
            drawable = (idDrawableHeight) != 0 ? getResources().getDrawable(idDrawableHeight) : null;
        }
        if (drawable != null) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(drawable.getIntrinsicHeight(), MeasureSpec.EXACTLY);
        }

        int maxHeight = 0;
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();

        // Children get the parent's height size minus padding, clamped at zero, with the parent's
        // mode.
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop()
                - getPaddingBottom()), MeasureSpec.getMode(heightMeasureSpec));

        // First pass, just measure everything without forcing any views to sizes
        // the others want.
        for (View itemView : itemViews) {
            itemView.measure(config.getViewWidthMeasureSpec(this, contentWidth, getTag(itemView).index, itemView), childHeightMeasureSpec);

            int h = itemView.getMeasuredHeight();
            maxHeight = Math.max(maxHeight, h);
        }

        // Second pass. Any items that have -1 height should be forced to the height
        // everyone else wanted.
        for (View itemView : itemViews) {
            // Items are added with MATCH_PARENT height, so unless a view changes its params, every
            // item is remeasured to the tallest item's height.
            if (itemView.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                itemView.measure(config.getViewWidthMeasureSpec(this, contentWidth, getTag(itemView).index, itemView),
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            }
        }

        int h = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Only the arrow is painted here; the item children are drawn by the normal child drawing of
     * the view group.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (drawableArrow != null) {
            drawableArrow.draw(canvas);
        }
    }

    /**
     * Returns the first view whose laid-out span contains x, left edge exclusive and right edge
     * inclusive, or null when x falls on no view.
     */
    private View itemViewAtX(int x) {
        View result = null;
        for (View view : itemViews) {
            if ((x > view.getLeft()) && (x <= view.getRight())) {
                result = view;
                break;
            }
        }
        return result;
    }

    @Override
    protected boolean shouldScroll() {
        return config.shouldScroll(this);
    }

    @Override
    protected void onTouchGestureBegin() {
        super.onTouchGestureBegin();
        selectionHasChanged = false;
    }

    /**
     * Follows the finger: the view under the center shifted by this step's movement becomes
     * selected, with changeSelection compensating xOffset so nothing jumps. The step itself is
     * then applied to xOffset and the row is laid out again with remeasure.
     */
    @Override
    protected void onDrag(float dxTotal, float dxPrev) {
        // Again, select the view that is now in the the middle.
        int centerXNew = getCenterX() + (int) dxPrev;
        changeSelection(getTag(itemViewAtX(centerXNew)));

        // Update the offset.
        xOffset -= dxPrev;

        ensureViewsAndLayoutChildren();
    }

    /**
     * After release, when recentering is enabled, a swipe that did not already move the selection
     * during the drag advances it by swipe items; swipe 1 from [9,0] with 10 items selects [0,1].
     * Without repetition, a step out of repetition 0 is dropped. The row then animates to the
     * center, decelerating after a swipe.
     */
    @Override
    protected void onDragEnd(int swipe) {
        if (config.shouldAutoCenterOnSelectedItem(this)) {
            if ((swipe != 0) && !selectionHasChanged) {
                ItemTag tagNew = tagItemSelected.add(swipe, itemCount);
                if (config.shouldRepeatItems(this) || (tagNew.repetition == 0)) {
                    ensureView(tagNew, false);
                    changeSelection(tagNew);
                }
            }
            animateToZeroOffset((swipe == 0) ? true : false);
        }
    }

    /**
     * Selects the item under the tap, if any, and recenters on the selection.
     */
    @Override
    protected void onTap(int x) {
        changeSelection(getTag(itemViewAtX(x)));
        animateToZeroOffset(true);
    }

    /**
     * Returns true to block a child touch at x. With the default Config, a touch outside the
     * selected view's bounds is blocked, and so is every touch when the selected view is not in
     * the list.
     */
    @Override
    protected boolean shouldBlockChildTouchEvents(int x) {
        // If the rule for spinner behaviour doesn't specify that touches are allowed on all items,
        // we only allow touches on the central one.
        boolean result = false;
        if (!config.shouldAllowTouchesOnAllItems(this)) {
            int indexMiddle = itemViewIndexForTag(tagItemSelected);
            if (indexMiddle >= 0) {
                View item = itemViews.get(indexMiddle);
                result = !((x >= item.getLeft()) && (x <= item.getRight()));
            } else {
                result = true;
            }
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////
    // Accessibility
    ////////////////////////////////////////////////////////////////
    private AccessHelper accessHelper;

    /**
     * Gives the accessibility helper the first look at hover events; it returns false, so the
     * normal dispatch still runs.
     */
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        return (accessHelper != null && accessHelper.dispatchHoverEvent(event)) || super.dispatchHoverEvent(event);
    }

    /**
     * Accessibility delegate that presents each item index as a virtual child of the spinner, with
     * View.NO_ID (-1) standing for the spinner itself. Focus and hover state are tracked by
     * virtual id, and events are routed through the parent view.
     */
    private class AccessHelper extends AccessibilityDelegateCompat {
        /**
         * Marks no hovered view; it differs from every item index and from View.NO_ID.
         */
        private static final int INVALID_ID = Integer.MIN_VALUE;
        private View view;
        private AccessibilityManager manager;
        private AccessNodeProvider nodeProvider;
        private int focusedVirtualViewId = INVALID_ID;
        private int hoveredVirtualViewId = INVALID_ID;
        /**
         * Scratch objects reused by createNodeForChild so that building a node allocates no
         * rectangles.
         */
        private final Rect mTempScreenRect = new Rect();
        private final Rect mTempParentRect = new Rect();
        private final Rect mTempVisibleRect = new Rect();
        private final int[] mTempGlobalRect = new int[2];

        public AccessHelper(View view) {
            this.view = view;
            this.manager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        }

        /**
         * Created on first query and reused afterwards.
         */
        @Override
        public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
            if (nodeProvider == null) {
                nodeProvider = new AccessNodeProvider();
            }
            return nodeProvider;
        }

        private boolean isImportantForAccessibility() {
            int importantForAccessibility = ViewCompat.getImportantForAccessibility(InfiniteSpinner.this);
            return importantForAccessibility == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES
                    || importantForAccessibility == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
        }

        /**
         * Acts only under touch exploration: any hover over the spinner reports the selected item
         * as hovered, and leaving clears the hover.
         */
        public boolean dispatchHoverEvent(MotionEvent event) {
            if (!manager.isEnabled() || !AccessibilityManagerCompat.isTouchExplorationEnabled(manager) || !isImportantForAccessibility()) {
                return false;
            }
            switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
                if (tagItemSelected != null) {
                    updateHoveredVirtualView(tagItemSelected.index);
                }
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                updateHoveredVirtualView(INVALID_ID);
                break;            
            }
            return false;   // So touch gestures will continue to be dispatched to other classes.
        }

        /**
         * Sends enter for the new id before exit for the old one; repeated hovers on the same id
         * send nothing.
         */
        private void updateHoveredVirtualView(int virtualViewId) {
            if (hoveredVirtualViewId != virtualViewId) {
                int previousVirtualViewId = hoveredVirtualViewId;
                hoveredVirtualViewId = virtualViewId;
                if (virtualViewId != INVALID_ID) {
                    sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                }
                if (previousVirtualViewId != INVALID_ID) {
                    sendEventForVirtualView(previousVirtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
                }
            }
        }

        /**
         * Announces a content change for the spinner itself (-1 is View.NO_ID) and redraws it;
         * changeSelection calls this on each selection change.
         */
        public void invalidateRoot() {
            int eventType = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
            sendEventForVirtualView(-1, eventType);
            view.invalidate();
        }

        /**
         * Events for View.NO_ID describe the host; other ids describe one item.
         */
        private AccessibilityEvent createEvent(int virtualViewId, int eventType) {
            switch (virtualViewId) {
            case View.NO_ID:
                return createEventForHost(eventType);
            default:
                return createEventForChild(virtualViewId, eventType);
            }

        }

        private AccessibilityEvent createEventForHost(int eventType) {
            AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            ViewCompat.onInitializeAccessibilityEvent(view, event);
            return event;
        }

        /**
         * Item events carry the spinner's class and package, the item's description, and the
         * spinner plus virtual id as source.
         */
        private AccessibilityEvent createEventForChild(int virtualViewId, int eventType) {
            AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            event.setEnabled(true);
            event.setClassName(view.getClass().getName());
            event.setContentDescription(getDescription(virtualViewId));
            event.setPackageName(view.getContext().getPackageName());
            AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            record.setSource(view, virtualViewId);
            return event;
        }

        /**
         * Sends only when accessibility is on, the spinner is important for it and it has a parent
         * to forward the event; returns whether the parent accepted it.
         */
        public boolean sendEventForVirtualView(int virtualViewId, int eventType) {
            if (manager.isEnabled() && isImportantForAccessibility()) {
                ViewParent parent = view.getParent();
                if (parent != null) {
                    AccessibilityEvent event = createEvent(virtualViewId, eventType);
                    return ViewParentCompat.requestSendAccessibilityEvent(parent, view, event);
                }
            }
            return false;
        }

        private AccessibilityNodeInfoCompat createNode(int virtualViewId) {
            switch (virtualViewId) {
            case View.NO_ID:
                return createNodeForHost();
            default:
                return createNodeForChild(virtualViewId);
            }
        }

        /**
         * The host node lists one virtual child per delegate item, whichever item views currently
         * exist.
         */
        private AccessibilityNodeInfoCompat createNodeForHost() {
            AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain(view);
            ViewCompat.onInitializeAccessibilityNodeInfo(view, node);
            int nodeCount = delegate.getSpinnerItemCount(InfiniteSpinner.this);
            for (int i = 0; i < nodeCount; i++) {
                node.addChild(view, i);
            }
            return node;
        }

        /**
         * Bounds for an item's node: the size of the first view with that index in any repetition,
         * or the whole spinner when none exists, centered in the spinner. A 400x100 spinner with a
         * 120x80 item gives left 140, top 10, right 260 and bottom 90.
         */
        private void rectForIndex(int index, Rect rect) {
            int width = getWidth();
            int height = getHeight();
            for (View item : itemViews) {
                if (index == ((ItemTag) item.getTag(R.id.spinner_item_tag)).index) {
                    width = item.getWidth();
                    height = item.getHeight();
                    break;
                }                
            }
            rect.left = (getWidth() - width) / 2;
            rect.top = (getHeight() - height) / 2;
            rect.right = rect.left + width;
            rect.bottom = rect.top + height;
        }

        /**
         * Returns null when the spinner is not important for accessibility. Otherwise builds a
         * clickable node whose focus action switches between taking and clearing accessibility
         * focus, and whose screen bounds are the parent bounds offset by the spinner's screen
         * location.
         */
        private AccessibilityNodeInfoCompat createNodeForChild(int virtualViewId) {
            if (!isImportantForAccessibility()) {
                return null;
            }
            AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
            CharSequence description = getDescription(virtualViewId);
            node.setContentDescription(description);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            rectForIndex(virtualViewId, mTempVisibleRect);
            node.setBoundsInParent(mTempVisibleRect);
            node.setEnabled(true);
            node.setClassName(view.getClass().getName());
            node.setPackageName(view.getContext().getPackageName());
            node.setSource(view, virtualViewId);
            node.setParent(view);
            if (focusedVirtualViewId == virtualViewId) {
                node.setAccessibilityFocused(true);
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            } else {
                node.setAccessibilityFocused(false);
                node.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
            }
            node.setVisibleToUser(true);

            node.getBoundsInParent(mTempParentRect);
            view.getLocationOnScreen(mTempGlobalRect);
            final int offsetX = mTempGlobalRect[0];
            final int offsetY = mTempGlobalRect[1];
            mTempScreenRect.set(mTempParentRect);
            mTempScreenRect.offset(offsetX, offsetY);
            node.setBoundsInScreen(mTempScreenRect);

            return node;
        }

        /**
         * Formats the position label with the 1-based position and the count, so virtual id 2 of 5
         * items passes 3 and 5, then prefixes a non-empty item description followed by a period.
         * Empty without an accessibility delegate.
         */
        private CharSequence getDescription(int virtualViewId) {
            String description = "";
            if (accessibilityDelegate != null) {
                description = String.format(Locale.US, accessibilityDelegate.getSpinnerLabelXOfYString(InfiniteSpinner.this), virtualViewId + 1, delegate
                        .getSpinnerItemCount(InfiniteSpinner.this));
                CharSequence itemDescription = accessibilityDelegate.getSpinnerItemContentDescription(InfiniteSpinner.this, virtualViewId);
                if ((itemDescription != null) && (itemDescription.length() != 0)) {
                    description = itemDescription + ". " + description;
                }
            }
            return description;
        }

        /**
         * Host actions go to the view's default handling; item actions go to
         * performActionForChild.
         */
        private boolean performAction(int virtualViewId, int action, Bundle arguments) {
            switch (virtualViewId) {
            case View.NO_ID:
                return performActionForHost(action, arguments);
            default:
                return performActionForChild(virtualViewId, action, arguments);
            } 
        }

        private boolean performActionForHost(int action, Bundle arguments) {
            return ViewCompat.performAccessibilityAction(view, action, arguments);
        }

        /**
         * Handles only focus actions. Taking focus also selects the item, so moving accessibility
         * focus spins the row; focus is recorded first, which makes the requestAccessibilityFocus
         * call inside changeSelection return false instead of sending a second focus event.
         */
        private boolean performActionForChild(int virtualViewId, int action, Bundle arguments) {            
            boolean result = false;
            switch (action) {
            case AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                result = clearAccessibilityFocus(virtualViewId);
                break;
            case AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS:
                if (requestAccessibilityFocus(virtualViewId)) {
                    selectIndex(virtualViewId);
                    result = true;
                }
                break;
            }
            return result;
        }

        /**
         * Records and announces focus only under touch exploration and only when the id is not
         * already focused; returns whether focus moved.
         */
        public boolean requestAccessibilityFocus(int virtualViewId) {
            if (!manager.isEnabled() || !AccessibilityManagerCompat.isTouchExplorationEnabled(manager) || !isImportantForAccessibility()
                    || isAccessibilityFocused(virtualViewId)) {
                return false;
            }
            focusedVirtualViewId = virtualViewId;
            view.invalidate();
            sendEventForVirtualView(virtualViewId, AccessibilityEventCompat.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            return true;
        }

        /**
         * Clears focus only for the id currently holding it, then redraws and announces the
         * change.
         */
        private boolean clearAccessibilityFocus(int virtualViewId) {
            if (isAccessibilityFocused(virtualViewId)) {
                focusedVirtualViewId = View.NO_ID;
                view.invalidate();
                sendEventForVirtualView(virtualViewId, AccessibilityEventCompat.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            }
            return false;
        }

        private boolean isAccessibilityFocused(int virtualViewId) {
            return focusedVirtualViewId == virtualViewId;
        }

        /**
         * Forwards node queries and actions from the framework to AccessHelper.
         */
        private class AccessNodeProvider extends AccessibilityNodeProviderCompat {
            @Override
            public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
                return AccessHelper.this.createNode(virtualViewId);
            }

            @Override
            public boolean performAction(int virtualViewId, int action, Bundle arguments) {
                return AccessHelper.this.performAction(virtualViewId, action, arguments);
            }
        }
    }
}
