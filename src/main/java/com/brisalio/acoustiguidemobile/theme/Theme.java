/*
 * Resolves style records ("themables") by view id and screen name, and applies them to Android
 * views. A two-level map of Field objects holds the records: the outer level is keyed by id, the
 * inner level by screen or by screen plus language, and the "default" key is the fallback. Each
 * inner entry is a FlaggedThemable that picks a phone or tablet variant when it is read. The
 * static helpers apply a resolved Themable's typeface, size, padding, text colours and background
 * to a view. setThemeScreen walks a view tree and gives a screen name to every themed view that
 * has none yet.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.util.Platform;

import java.util.Map;

public class Theme
{
    /**
     * Outer keys are themable ids and inner keys are screen names, "screen_language" names or
     * "default"; the values are the phone/tablet pairs.
     */
    private final Field<Field<FlaggedThemable>> themable_id_to_screen_to_themable;

    public Theme(Field<?> themable_id_to_screen_to_themable) // AMTheme declares its fields as Field<Themable>
    {
        // The cast is unchecked, so a map whose values have other types only fails with
        // ClassCastException later, when an entry is read as a Field or FlaggedThemable.
        this.themable_id_to_screen_to_themable = (Field<Field<FlaggedThemable>>) themable_id_to_screen_to_themable;
    }

    /**
     * When language is true the lookup tries three keys in order: for screen "map" and language
     * "fr" it tries "map_fr", then "map", then "default". It returns null when the id is unknown
     * or none of the keys match.
     */
    public Themable getThemable(String screen, String id, boolean language)
    {
        FlaggedThemable themable = null;
        final Field<FlaggedThemable> screen_to_themable = this.themable_id_to_screen_to_themable.get(id);
        if (screen_to_themable != null)
        {
            // check for matching language and screen first
            if (language)
                themable = screen_to_themable.get(String.format("%s_%s", screen, Datastore.get_language()));
            // if there was no screen + lang specific themable then look for screen match
            if (themable == null)
                themable = screen_to_themable.get(screen);

            // if no screen matches then grab the default
            if (themable == null)
                themable = screen_to_themable.get();

        }
        // The device check happens on every call rather than once at load time.
        return themable == null ? null : themable.get();
    }

    /**
     * Same fallback as the language overload, without the language-specific key: first the screen,
     * then "default".
     */
    public Themable getThemable(String screen, String id)
    {
        FlaggedThemable themable = null;
        final Field<FlaggedThemable> screen_to_themable = this.themable_id_to_screen_to_themable.get(id);
        if (screen_to_themable != null)
        {
            themable = screen_to_themable.get(screen);
            // if no screen matches then grab the default
            if (themable == null)
                themable = screen_to_themable.get();
        }
        return themable == null ? null : themable.get();
    }

    /**
     * Wraps a map of flag name to value, and "default" names the unflagged value; the map passed
     * in must not be null, or both getters throw NullPointerException.
     */
    public static class Field<T>
    {
        private Map<String, T> value;

        public Field(Map<String, ?> value)
        {
            // Unchecked cast; values of another type fail only when a caller reads them as T.
            this.value = (Map<String, T>) value;
        }

        public T get()
        {
            return this.value.get("default");
        }

        public T get(String flag)
        {
            return this.value.get(flag);
        }
    }

    public static class Themable
    {
        public final Text text;
        public final Field<Integer> color;
        public final Field<Integer> image;

        /**
         * Both maps are wrapped without copying, so a null map here makes later colour or image
         * lookups throw.
         */
        public Themable(Text text, Map<String, Integer> color, Map<String, Integer> image)
        {
            this.text = text;
            this.color = new Field<Integer>(color);
            this.image = new Field<Integer>(image);
        }
    }

    public static class Text
    {
        public final Font font;
        public final int size;
        public final boolean resizable;

        public final int topPadDp, leftPadDp, bottomPadDp, rightPadDp;

        public Text(Font font, int size, boolean resizable, int topPadDp, int leftPadDp, int bottomPadDp, int rightPadDp)
        {
            this.font = font;
            this.size = size;
            this.resizable = resizable;
            this.topPadDp = topPadDp;
            this.leftPadDp = leftPadDp;
            this.bottomPadDp = bottomPadDp;
            this.rightPadDp = rightPadDp;
        }

        /**
         * Resizable text is measured in sp, so it follows the user's font scale; other text is
         * measured in dp. At density 2 with the default font scale, size 16 gives 32 px either
         * way.
         */
        public int getSizeInPx(final Context context)
        {
            return this.resizable ? Platform.pxFromSp(this.size, context) : Platform.pxFromDp(this.size, context);
        }
    }

    /**
     * The regular typeface is kept directly, and the bold, italic, bold-italic and link faces go
     * to the rich-text styler.
     */
    public static class Font
    {
        public Typeface normal;

        public final RichTextUtil.FontStyler styler;

        /**
         * A null path or any failure while loading gives null, so a missing font file degrades to
         * the view's current typeface instead of throwing.
         */
        private static Typeface getTypeface(String path)
        {
            Typeface tf = null;
            if (path != null)
            {
                try { tf = AssetTypeface.getTypeface(Autour.getAndroidApplication(), path); } catch (Exception e) {}
            }
            return tf;
        }

        public Font(String normal, String bold, String italic, String bolditalic, String link)
        {
            this.normal = getTypeface(normal);
            this.styler = new RichTextUtil.FontStyler(
                        getTypeface(bold),
                        getTypeface(italic),
                        getTypeface(bolditalic)).
                            setTypefaceLink(getTypeface(link));
        }

        public CharSequence html(String html)
        {
            return this.styler.fromHTML(html);
        }

        /**
         * synchronized because setHyperlinkColor changes the shared styler before fromHTML reads
         * it, and concurrent calls with different link colours could otherwise interleave.
         */
        public synchronized CharSequence html(String html, int linkColor, RichTextUtil.HyperlinkClickListener listener)
        {
            return this.styler.setHyperlinkColor(linkColor).fromHTML(html, listener);
        }
    }


    /**
     * Holds a phone variant and an optional tablet variant of the same themable.
     */
    public static class FlaggedThemable
    {
        private Themable defaultThemable;
        private Themable tabletThemable;

        public FlaggedThemable(Themable defaultThemable, Themable tabletThemable)
        {
            this.defaultThemable = defaultThemable;
            this.tabletThemable = tabletThemable;
        }

        public Themable get()
        {
            // The tablet variant is used only if it exists and the application reports a tablet
            // device; otherwise the default variant is returned, and that may be null.
            if (this.tabletThemable != null && Platform.isTabletDevice(Autour.getAndroidApplication()))
                return tabletThemable;
            else
                return defaultThemable;
        }
    }

    /**
     * Padding is applied as a change against oldTheme, so theming the same view again does not add
     * up padding. For example, a current left padding of 20 px, an old leftPadDp of 4 and a
     * density of 2 leave a base of 12 px, and a new leftPadDp of 6 gives 24 px.
     */
    public static void setText(Themable theme, TextView view, Themable oldTheme)
    {
        Text oldText = oldTheme != null ? oldTheme.text : null;

        // if there isn't a previous style then just make up an empty one
        if (oldText == null)
            oldText = new Text(null, 0, true, 0, 0, 0, 0);

        // start by subtracting off the the last given padding.
        int left    = view.getPaddingLeft()   - Platform.pxFromDp(oldText.leftPadDp, view.getContext());
        int right   = view.getPaddingRight()  - Platform.pxFromDp(oldText.rightPadDp, view.getContext());
        int top     = view.getPaddingTop()    - Platform.pxFromDp(oldText.topPadDp, view.getContext());
        int bottom  = view.getPaddingBottom() - Platform.pxFromDp(oldText.bottomPadDp, view.getContext());

        // With a null theme the computed base padding is discarded and the view is left untouched.
        if (theme != null)
        {
            if (theme.text != null)
            {
                if (theme.text.font != null && theme.text.font.normal != null)
                    view.setTypeface(theme.text.font.normal);

                // A size of zero or less keeps the view's existing text size.
                if (theme.text.size > 0)
                    view.setTextSize(theme.text.resizable ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP,
                                     theme.text.size);

                view.setPadding(left   + Platform.pxFromDp(theme.text.leftPadDp, view.getContext()),
                                top    + Platform.pxFromDp(theme.text.topPadDp, view.getContext()),
                                right  + Platform.pxFromDp(theme.text.rightPadDp, view.getContext()),
                                bottom + Platform.pxFromDp(theme.text.bottomPadDp, view.getContext()));
            }

            // set text color
            Integer defaultColor = theme.color.get();
            // The "on" and "disabled" flags are used only as extras to the default colour;
            // theme.color must be non-null here.
            Integer onColor = theme.color.get("on");
            Integer disabledColor = theme.color.get("disabled");

            // Without a default colour the "on" and "disabled" colours are ignored and the text
            // colour stays as it was.
            if (defaultColor != null)
            {
                if (onColor != null && disabledColor != null)
                {
                    // ColorStateList uses the first state set that matches, so the empty set must
                    // come last as the catch-all.
                    view.setTextColor(new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{-android.R.attr.state_enabled},
                                    new int[]{}},
                            new int[]{onColor, disabledColor, defaultColor}));
                }
                else if (onColor != null)
                {
                    view.setTextColor(new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{}},
                            new int[]{onColor, defaultColor}));
                }
                else if (disabledColor != null)
                {
                    view.setTextColor(new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_enabled},
                                    new int[]{}},
                            new int[]{disabledColor, defaultColor}));
                }
                else
                    view.setTextColor(defaultColor.intValue());
            }
        }
    }

    /**
     * Image resources flagged "background" take priority over a "background" colour; an image
     * "background_on" adds a pressed variant.
     */
    public static void setBackground(Themable theme, View view)
    {
        if (theme != null)
        {
            Integer color = theme.image.get("background");
            Integer onColor = theme.image.get("background_on");

            if (color != null)
            {
                // The drawable is only installed in the pressed branch; the plain branch uses the
                // resource directly.
                StateListDrawable drawable = new StateListDrawable();
                if (onColor != null)
                {
                    // The pressed state is added before the empty catch-all because
                    // StateListDrawable picks the first match.
                    drawable.addState(new int[]{android.R.attr.state_pressed}, view.getResources().getDrawable(onColor));
                    drawable.addState(new int[]{}, view.getResources().getDrawable(color));
                    view.setBackgroundDrawable(drawable);
                } else
                {
                    view.setBackgroundResource(color);
                }
            } else
            {
                // Reached only when no "background" image exists; with neither an image nor a
                // colour the background is left as it was.
                color = theme.color.get("background");
                if (color != null)
                    view.setBackgroundColor(color);
            }
        }
    }

    public static void setThemeScreen(Context context, String screenName)
    {
        // context must be an Activity, or the cast throws ClassCastException; the walk starts at
        // the window's decor view, so it covers the whole window.
        ViewGroup parentView = (ViewGroup)((Activity)context).getWindow().getDecorView();
        setThemeScreen(parentView, screenName);
    }

    /**
     * Only themers whose screen is null or empty receive themableScreen, so screens set in XML or
     * code keep their value. The walk recurses into every ViewGroup, themed or not, so nested
     * themed views are reached too.
     */
    public static void setThemeScreen(ViewGroup parent, String themableScreen)
    {
        int N = parent.getChildCount();
        for (int i=0; i < N; i++)
        {
            View child = parent.getChildAt(i);
            if (child instanceof IThemedView)
            {
                com.brisalio.acoustiguidemobile.theme.ViewThemer<? extends View> themer = ((IThemedView)child).getThemer();
                if (TextUtils.isEmpty(themer.getScreen()))
                    themer.setScreen(themableScreen);
            }
            if (child instanceof ViewGroup)
                setThemeScreen((ViewGroup)child, themableScreen);
        }
    }
}
