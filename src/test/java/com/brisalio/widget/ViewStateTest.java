/*
 * Checks two widgets. CheckableImageView's checked flag must reach its drawable state.
 * TranslucentHeaderLayout must turn the heights of its header and footer bars into insets. Without
 * a listener, the insets are added to the content child's own padding. Once a listener is set, a
 * change is reported only for the sides enabled with setUpdateInsets, or once through
 * oneshotInsetUpdate, and each report carries the old and new inset rectangles.
 */
package com.brisalio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * CheckableImageView's checked state (the play/pause buttons) and the insets that
 * TranslucentHeaderLayout hands on (the maps and the tour screen).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Scans getDrawableState for the attribute, since Android lists a view's active states in that
     * array.
     */
    private static boolean hasState(View view, int state) {
        for (int s : view.getDrawableState())
            if (s == state)
                return true;
        return false;
    }

    @Test
    public void checkedStateReachesDrawableState() {
        CheckableImageView view = new CheckableImageView(context);
        assertFalse(view.isChecked());
        view.setChecked(true);
        assertTrue(view.isChecked());
        // The checked flag has to show in the drawable state, not only in isChecked.
        assertTrue(hasState(view, android.R.attr.state_checked));
        view.toggle();
        assertFalse(view.isChecked());
        assertFalse(hasState(view, android.R.attr.state_checked));
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, height);
    }

    @Test
    public void barsGiveInsetsToListenerAndContentPadding() {
        TranslucentHeaderLayout layout = new TranslucentHeaderLayout(context);
        View content = new View(context);
        content.setPadding(0, 5, 0, 0);
        View header = new View(context);
        View footer = new View(context);
        layout.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 60));
        layout.addView(footer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 40, Gravity.BOTTOM));
        // Content goes in at index 0, below the two bars added before it.
        layout.addView(content, 0);

        // Without a listener, the content child gets the insets as extra padding.
        layout(layout, 800);
        // Top 65 is the content's own 5 px plus the 60 px header, and bottom 40 is the footer; the
        // sides stay 0.
        assertEquals(new Rect(0, 65, 0, 40), new Rect(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));

        final List<Rect[]> calls = new ArrayList<Rect[]>();
        layout.setContentInsetListener(new IContentInsetListener() {
            @Override
            public void onContentInsetsChanged(TranslucentHeaderLayout l, Rect oldInsets, Rect newInsets) {
                calls.add(new Rect[] { oldInsets, newInsets });
            }
        });
        // After the first layout only the sides asked for follow the bars.
        header.getLayoutParams().height = 90;
        footer.getLayoutParams().height = 50;
        layout(layout, 800);
        // No side is enabled yet, so the new bar heights (90 and 50) produce no callback.
        assertTrue(calls.isEmpty());

        layout.setUpdateInsets(false, false, false, true);
        layout(layout, 800);
        assertEquals(1, calls.size());
        // The old top is still 60 and only the bottom follows its bar, so the header's 90 is not
        // yet taken.
        assertEquals(new Rect(0, 60, 0, 40), calls.get(0)[0]);
        assertEquals(new Rect(0, 60, 0, 50), calls.get(0)[1]);

        // A one-shot update takes the top once.
        layout.oneshotInsetUpdate(false, true, false, false);
        layout(layout, 800);
        // Top now takes the header's 90 once, while the bottom keeps 50.
        assertEquals(new Rect(0, 90, 0, 50), calls.get(1)[1]);
        header.getLayoutParams().height = 30;
        layout(layout, 800);
        // After the one-shot, shrinking the header to 30 reports nothing: only the bottom is still
        // followed, and it did not change.
        assertEquals(2, calls.size());
    }
}
