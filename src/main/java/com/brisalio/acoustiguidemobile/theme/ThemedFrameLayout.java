/*
 * A FrameLayout themed by BackgroundThemer, which LinearLayout and RelativeLayout subclasses also
 * use. When the base themer's background handling is disabled, BackgroundThemer sets the
 * themable's default image as the background itself. It can optionally keep the view's own
 * padding, which setting a background resource may otherwise change.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.acoustiguidemobile.R;

public class ThemedFrameLayout extends FrameLayout implements IThemedView
{
    /**
     * A themer for container views whose only visual element is a background image.
     */
    public static class BackgroundThemer extends ViewThemer<View>
    {
        public BackgroundThemer(View view, final boolean includeBackground)
        {
            super(view, includeBackground);
        }

        public BackgroundThemer(View view, final boolean includeBackground, final boolean ignoreBackgroundPadding)
        {
            super(view, includeBackground, ignoreBackgroundPadding);
        }

        @Override
        protected void updateView(Theme.Themable oldTheme)
        {
            // The base update runs before the default image is applied here.
            super.updateView(oldTheme);

            // Runs only when includeBackground is false; a missing default image leaves the
            // background unchanged.
            if (!this.includeBackground && this.theme != null)
            {
                Integer auraResId = this.theme.image.get();
                if (auraResId != null)
                {
                    int pTop = 0, pLeft = 0, pBottom = 0, pRight = 0;
                    // setBackgroundResource can replace the view's padding with the drawable's own
                    // padding, so the padding is saved first and restored after.
                    if (this.ignoreBackgroundPadding)
                    {
                        pTop    = view.getPaddingTop();
                        pLeft   = view.getPaddingLeft();
                        pBottom = view.getPaddingBottom();
                        pRight  = view.getPaddingRight();
                    }

                    view.setBackgroundResource(auraResId);

                    if (this.ignoreBackgroundPadding)
                        view.setPadding(pLeft, pTop, pRight, pBottom);
                }
            }
        }
    }

    private ViewThemer<?> themer;

    public ThemedFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedFrameLayout);
        // When the attributes are absent, includeBackground defaults to true and
        // ignoreBackgroundPadding defaults to false.
        themer = new BackgroundThemer(this, a.getBoolean(R.styleable.ThemedFrameLayout_themable_background, true), a.getBoolean(R.styleable.ThemedFrameLayout_themable_ignore_background_padding, false)).setThemable(
            a.getString(R.styleable.ThemedFrameLayout_themable_screen),
            a.getString(R.styleable.ThemedFrameLayout_themable_id));
        a.recycle();
    }

    public ThemedFrameLayout(Context context, String themable_screen, String themable_id, boolean includeBackground, final boolean ignoreBackgroundPadding)
    {
        super(context);
        // Programmatic counterpart of the XML constructor, taking both flags directly.
        themer = new BackgroundThemer(this, includeBackground, ignoreBackgroundPadding).setThemable(themable_screen, themable_id);
    }

    @Override
    public ViewThemer<? extends View> getThemer()
    {
        return themer;
    }
}
