/*
 * A checkable image view whose image comes from the themable's image entries and is built into a
 * state list for checked, selected, pressed and default states. An optional image state prefixes
 * the flag names, so one themable can hold several image sets, and changing it re-themes the view
 * at once. Getters expose the resolved colours for other code to use.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.widget.CheckableImageView;

public class ThemedImageView extends CheckableImageView implements IThemedView {

    private ImageThemer themer;

    /**
     * Each colour getter returns null when no themable was resolved, and also when the flag is
     * absent.
     */
    public Integer getThemeColor() {
        return themer.getThemable() != null ? themer.getThemable().color.get() : null;
    }

    public Integer getThemeTintColor() {
        return themer.getThemable() != null ? themer.getThemable().color.get("tint") : null;
    }

    public Integer getThemeBackgroundColor() {
        return themer.getThemable() != null ? themer.getThemable().color.get("background") : null;
    }

    public Integer getThemeShadowColor() {
        return themer.getThemable() != null ? themer.getThemable().color.get("shadow") : null;
    }

    public static class ImageThemer extends ViewThemer<ThemedImageView> {

        public ImageThemer(ThemedImageView view, boolean includeBackground) {
            super(view, includeBackground);
        }

        /**
         * Null means the unprefixed image flags are used.
         */
        private String imageState = null;

        /**
         * Setting the state calls updateTheme at once, so the image switches without waiting for
         * another theming pass.
         */
        public void setImageState(String imageState) {
            this.imageState = imageState;
            updateTheme();
        }

        /**
         * With imageState "play", the flag "on" reads "play_on" and no flag reads "play"; with no
         * state they read "on" and "default".
         */
        private Integer imageId(String flag) {
            return imageState == null ? (flag == null ? theme.image.get() : theme.image.get(flag)) :
                    (flag == null ? theme.image.get(imageState) : theme.image.get(imageState + "_" + flag));
        }

        /**
         * A null resource adds no state, so missing flags leave gaps in the list rather than
         * throwing.
         */
        private void addState(StateListDrawable drawable, Integer resource, int[] state) {
            if (resource != null)
                drawable.addState(state, view.getResources().getDrawable(resource));
        }

        @Override
        protected void updateView(Theme.Themable oldTheme) {
            if (theme != null) {
                // StateListDrawable uses the first matching entry, so checked plus pressed comes
                // before checked alone and the empty default comes last.
                StateListDrawable drawable = new StateListDrawable();
                Integer tint = theme.color.get("tint");
                // The "alt" entries ignore imageState, so checked and selected images are shared
                // across all image states.
                addState(drawable, theme.image.get("alt_on"), new int[]{android.R.attr.state_checked, android.R.attr.state_pressed});
                addState(drawable, theme.image.get("alt"), new int[]{android.R.attr.state_checked});
                addState(drawable, theme.image.get("alt"), new int[]{android.R.attr.state_selected});
                addState(drawable, imageId("on"), new int[]{android.R.attr.state_pressed});
                addState(drawable, imageId(null), new int[]{});

                // MULTIPLY tints every state of the drawable at once.
                if (tint != null)
                    drawable.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
                view.setImageDrawable(drawable);
            }
            // The base update runs after the image is set, whatever the themable contains.
            super.updateView(oldTheme);
        }
    }

    public ThemedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedImageView);
        // includeBackground defaults to true when the attribute is absent; the screen and id come
        // back as null if they are not set.
        themer = new ImageThemer(this, a.getBoolean(R.styleable.ThemedImageView_themable_background, true));
        themer.setThemable(
                a.getString(R.styleable.ThemedImageView_themable_screen),
                a.getString(R.styleable.ThemedImageView_themable_id));
        a.recycle();
    }

    public ThemedImageView(Context context, String themable_screen, String themable_id, boolean includeBackground) {
        super(context);
        // Programmatic counterpart; the themer is kept as an ImageThemer, so setImageState can be
        // forwarded to it.
        themer = new ImageThemer(this, includeBackground);
        themer.setThemable(themable_screen, themable_id);
    }

    public void setImageState(String imageState) {
        themer.setImageState(imageState);
    }

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }
}
