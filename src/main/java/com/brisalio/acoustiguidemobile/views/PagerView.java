package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The home carousel's row of page dots: one child per card, centred in a line; the selected
 * child marks the card shown.
 */
public class PagerView extends LinearLayout {

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }
}
