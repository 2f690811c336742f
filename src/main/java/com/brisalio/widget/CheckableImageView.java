package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * An image view with a checked state: state_checked is added to its drawable state, so a state
 * list drawable shows the checked image (for example pause instead of play).
 */
public class CheckableImageView extends TristanImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked)
            mergeDrawableStates(state, CHECKED_STATE_SET);
        return state;
    }
}
