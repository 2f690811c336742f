/*
 * An edit field themed by EditThemer, which adds the themable's "placeholder" colour as hint
 * colour to the usual text theming; it is set up from XML attributes or constructor arguments.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.widget.TristanEditText;

public class ThemedEditText extends TristanEditText implements IThemedView
{
    /**
     * Adds hint colouring on top of the text themer; it is public, so other EditText subclasses
     * can reuse it.
     */
    public static class EditThemer extends ThemedTextView.TextThemer<EditText>
    {
        public EditThemer(EditText view, final boolean includeBackground)
        {
            super(view, includeBackground);
        }

        @Override
        protected void updateView(Theme.Themable oldTheme)
        {
            // The base text theming runs first, so the hint colour is applied to a view that
            // already has its text styling.
            super.updateView(oldTheme);
            if (this.theme != null)
            {
                // set hint color
                final Integer colour = this.theme.color.get("placeholder");
                // Without a "placeholder" colour the existing hint colour is kept.
                if (colour != null)
                    this.view.setHintTextColor(colour);
            }
        }
    }

    private ViewThemer<EditText> themer;

    public ThemedEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedEditText);
        // includeBackground defaults to true when the attribute is absent; the screen and id come
        // back as null if they are not set.
        themer = new EditThemer(this, a.getBoolean(R.styleable.ThemedEditText_themable_background, true)).setThemable(
            a.getString(R.styleable.ThemedEditText_themable_screen),
            a.getString(R.styleable.ThemedEditText_themable_id));
        a.recycle();
    }

    public ThemedEditText(Context context, String themable_screen, String themable_id, boolean includeBackground)
    {
        super(context);
        // Programmatic counterpart of the XML constructor, with the same themer wiring.
        themer = new EditThemer(this, includeBackground).setThemable(themable_screen, themable_id);
    }

    @Override
    public ViewThemer<? extends View> getThemer()
    {
        return themer;
    }

}
