/*
 * A TristanButton whose appearance comes from a ThemedTextView.TextThemer bound to a themable
 * screen and id, given either by XML attributes or by constructor arguments.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.widget.TristanButton;

public class ThemedButton extends TristanButton implements IThemedView
{
    private ViewThemer<TextView> themer;

    public ThemedButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedButton);
        // The background flag defaults to true when the attribute is absent; a missing screen or
        // id attribute gives null.
        themer = new ThemedTextView.TextThemer<TextView>(this, a.getBoolean(R.styleable.ThemedButton_themable_background, true)).setThemable(
            a.getString(R.styleable.ThemedButton_themable_screen),
            a.getString(R.styleable.ThemedButton_themable_id));
        // The TypedArray is recycled only after all three attributes have been read.
        a.recycle();
    }

    public ThemedButton(Context context, String themable_screen, String themable_id, boolean includeBackground)
    {
        super(context);
        // The same themer setup as the XML constructor, with the values passed directly.
        themer = new ThemedTextView.TextThemer<TextView>(this, includeBackground).setThemable(themable_screen, themable_id);
    }

    @Override
    public ViewThemer<? extends View> getThemer()
    {
        return themer;
    }

}
