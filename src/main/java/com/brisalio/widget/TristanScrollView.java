package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A ScrollView that tells its listeners when it scrolls, and that can keep the content in view
 * steady while an animated child layout (see {@link AnimatedLinearLayout}) moves its children.
 */
public class TristanScrollView extends ScrollView implements ScrollHost {
    /**
     * A content layout that animates its children into place and can tell where a child was
     * before the layout pass (preLayout) and where it ends up after it.
     */
    public interface IAnimatedView {
        Rect getChildRectForAutoscroll(View child, boolean preLayout);
    }

    private final Set<OnScrollListener> scrollListeners = new CopyOnWriteArraySet<OnScrollListener>();
    private View anchorChild;
    private int anchorOffset;
    private int anchorDuration;

    public TristanScrollView(Context context) {
        super(context);
    }

    public TristanScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TristanScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : scrollListeners)
            listener.onScroll(this);
    }

    /**
     * Before an animated layout pass: remembers the topmost child of the animated content that
     * shows on screen, so that after the pass the view scrolls to keep that
     * child where it was on screen (scrolling smoothly when duration is above 0).
     */
    public void anchorNextLayout(int duration) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (!(content instanceof IAnimatedView) || anchorChild != null)
            return;
        ViewGroup group = (ViewGroup) content;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Rect rect = ((IAnimatedView) content).getChildRectForAutoscroll(child, true);
            if (rect != null && content.getTop() + rect.bottom > getScrollY()) {
                anchorChild = child;
                anchorOffset = content.getTop() + rect.top - getScrollY();
                anchorDuration = duration;
                return;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (anchorChild != null) {
            View content = getChildAt(0);
            Rect rect = anchorChild.getParent() == content ? ((IAnimatedView) content).getChildRectForAutoscroll(anchorChild, false) : null;
            anchorChild = null;
            if (rect != null) {
                int target = content.getTop() + rect.top - anchorOffset;
                if (anchorDuration > 0)
                    smoothScrollTo(getScrollX(), target);
                else
                    scrollTo(getScrollX(), target);
            }
        }
    }
}
