package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose bars (translucent headers and footers) lie over its content. A child that
 * is not match_parent high is a bar: at the bottom with layout_gravity bottom, else at the top;
 * a match_parent high child narrower than the layout with layout_gravity left or right is a side
 * bar. The other children are content. The space the bars cover are the content insets; they are
 * handed to the content insets listener, by default to each content child (as padding, or to its
 * own onContentInsetsChanged when it is an {@link IContentInsetListener}).
 *
 * All insets are taken at the first layout; after that only the sides set by setUpdateInsets, or
 * once by oneshotInsetUpdate, follow the bars (so a bar sliding in and out moves no content).
 */
public class TranslucentHeaderLayout extends FrameLayout implements IContentInsetListener {
    private final Rect insets = new Rect();
    private boolean insetsKnown;
    private final boolean[] updateInsets = new boolean[4];
    private final boolean[] oneshotInsets = new boolean[4];
    private IContentInsetListener contentInsetListener;

    public TranslucentHeaderLayout(Context context) {
        super(context);
    }

    public TranslucentHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslucentHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Moves the view's padding by the change in insets, keeping its own padding.
     */
    public static void updatePadding(View view, Rect oldInsets, Rect newInsets) {
        view.setPadding(view.getPaddingLeft() - oldInsets.left + newInsets.left,
                view.getPaddingTop() - oldInsets.top + newInsets.top,
                view.getPaddingRight() - oldInsets.right + newInsets.right,
                view.getPaddingBottom() - oldInsets.bottom + newInsets.bottom);
    }

    /**
     * A listener that hands the insets to each child of the group: to its onContentInsetsChanged
     * when it is a listener, else as padding.
     */
    public static IContentInsetListener updateChildrenListener(final ViewGroup group) {
        return new IContentInsetListener() {
            @Override
            public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect oldInsets, Rect newInsets) {
                for (int i = 0; i < group.getChildCount(); i++)
                    handTo(group.getChildAt(i), layout, oldInsets, newInsets);
            }
        };
    }

    private static void handTo(View child, TranslucentHeaderLayout layout, Rect oldInsets, Rect newInsets) {
        if (child instanceof IContentInsetListener)
            ((IContentInsetListener) child).onContentInsetsChanged(layout, oldInsets, newInsets);
        else
            updatePadding(child, oldInsets, newInsets);
    }

    /**
     * Replaces the default, which hands the insets to the content children.
     */
    public void setContentInsetListener(IContentInsetListener contentInsetListener) {
        this.contentInsetListener = contentInsetListener;
    }

    /**
     * Which sides follow the bars at every layout.
     */
    public void setUpdateInsets(boolean left, boolean top, boolean right, boolean bottom) {
        set(updateInsets, left, top, right, bottom);
        requestLayout();
    }

    /**
     * Which sides follow the bars at the next layout only.
     */
    public void oneshotInsetUpdate(boolean left, boolean top, boolean right, boolean bottom) {
        boolean[] sides = { left, top, right, bottom };
        for (int i = 0; i < 4; i++)
            oneshotInsets[i] |= sides[i];
        requestLayout();
    }

    private static void set(boolean[] sides, boolean left, boolean top, boolean right, boolean bottom) {
        sides[0] = left;
        sides[1] = top;
        sides[2] = right;
        sides[3] = bottom;
    }

    public Rect getContentInsets() {
        return new Rect(insets);
    }

    /**
     * As the content of an outer layout, this layout takes its insets as padding.
     */
    @Override
    public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect oldInsets, Rect newInsets) {
        updatePadding(this, oldInsets, newInsets);
    }

    private boolean isContent(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (lp.height != LayoutParams.MATCH_PARENT)
            return false;
        int horizontal = Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return lp.gravity == -1 || lp.width == LayoutParams.MATCH_PARENT || (horizontal != Gravity.LEFT && horizontal != Gravity.RIGHT);
    }

    /**
     * The space the visible bars cover now.
     */
    private Rect barInsets() {
        Rect covered = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || isContent(child))
                continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.height != LayoutParams.MATCH_PARENT) {
                if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
                    covered.bottom = Math.max(covered.bottom, getHeight() - child.getTop());
                else
                    covered.top = Math.max(covered.top, child.getBottom());
            } else if ((Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                covered.left = Math.max(covered.left, child.getRight());
            } else {
                covered.right = Math.max(covered.right, getWidth() - child.getLeft());
            }
        }
        return covered;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect covered = barInsets();
        Rect next = new Rect(insets);
        if (!insetsKnown || updateInsets[0] || oneshotInsets[0])
            next.left = covered.left;
        if (!insetsKnown || updateInsets[1] || oneshotInsets[1])
            next.top = covered.top;
        if (!insetsKnown || updateInsets[2] || oneshotInsets[2])
            next.right = covered.right;
        if (!insetsKnown || updateInsets[3] || oneshotInsets[3])
            next.bottom = covered.bottom;
        set(oneshotInsets, false, false, false, false);
        if (!insetsKnown || !next.equals(insets)) {
            insetsKnown = true;
            Rect old = new Rect(insets);
            insets.set(next);
            if (contentInsetListener != null) {
                contentInsetListener.onContentInsetsChanged(this, old, new Rect(next));
            } else {
                for (int i = 0; i < getChildCount(); i++)
                    if (isContent(getChildAt(i)))
                        handTo(getChildAt(i), this, old, new Rect(next));
            }
        }
    }
}
