/*
 * A RelativeLayout that reuses ThemedFrameLayout.BackgroundThemer, so its background can be themed
 * by screen and id from XML or constructor arguments, with an option to keep its own padding.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brisalio.acoustiguidemobile.R;

public class ThemedRelativeLayout extends RelativeLayout implements IThemedView
{
    private ViewThemer<?> themer;

    public ThemedRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedRelativeLayout);
        // includeBackground defaults to true and ignoreBackgroundPadding to false when the
        // attributes are absent; the screen and id are read as null if they are missing.
        themer = new ThemedFrameLayout.BackgroundThemer(this, a.getBoolean(R.styleable.ThemedRelativeLayout_themable_background, true), a.getBoolean(R.styleable.ThemedRelativeLayout_themable_ignore_background_padding, false)).setThemable(
            a.getString(R.styleable.ThemedRelativeLayout_themable_screen),
            a.getString(R.styleable.ThemedRelativeLayout_themable_id));
        a.recycle();
    }

    public ThemedRelativeLayout(Context context, String themable_screen, String themable_id, boolean includeBackground, final boolean ignoreBackgroundPadding)
    {
        super(context);
        // Programmatic counterpart of the XML constructor; the view passes itself to the themer.
        themer = new ThemedFrameLayout.BackgroundThemer(this, includeBackground, ignoreBackgroundPadding).setThemable(themable_screen, themable_id);
    }

    @Override
    public ViewThemer<? extends View> getThemer()
    {
        return themer;
    }

}
