package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A TextView with the app's text attributes: typeface_filename (a font in the assets),
 * text_all_caps, and multiline_ellipsize, which cuts text longer than maxLines with an ellipsis,
 * mid-word (partial_words) or at a word break (preserve_words), and tells its listeners when the
 * text is cut or whole again.
 */
public class TristanTextView extends TextView {
    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    /** multiline_ellipsize values (the enum in attrs.xml). */
    public static final int ELLIPSIZE_NONE = 0, ELLIPSIZE_PARTIAL_WORDS = 1, ELLIPSIZE_PRESERVE_WORDS = 2;
    private static final String ELLIPSIS = "\u2026";

    private final Set<EllipsizeListener> ellipsizeListeners = new CopyOnWriteArraySet<EllipsizeListener>();
    private int multilineEllipsize;
    /** The text as set; the view may show a cut copy of it. Set from TextView's constructor too. */
    private CharSequence fullText;
    private boolean settingCutText;
    private boolean ellipsized;

    public TristanTextView(Context context) {
        this(context, null);
    }

    public TristanTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TristanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanTextView);
        applyTextAttributes(this, a, R.styleable.TristanTextView_text_all_caps, R.styleable.TristanTextView_typeface_filename);
        multilineEllipsize = a.getInt(R.styleable.TristanTextView_multiline_ellipsize, ELLIPSIZE_NONE);
        a.recycle();
    }

    /**
     * Applies text_all_caps and typeface_filename; shared with TristanButton and TristanEditText.
     * A font that can't be loaded leaves the view's typeface as it is.
     */
    static void applyTextAttributes(TextView view, TypedArray a, int allCapsIndex, int typefaceIndex) {
        if (a.hasValue(allCapsIndex))
            view.setAllCaps(a.getBoolean(allCapsIndex, false));
        String typefaceName = a.getString(typefaceIndex);
        if (typefaceName != null && !view.isInEditMode()) {
            Typeface tf = AssetTypeface.getTypeface(view.getContext(), typefaceName);
            if (tf != null)
                view.setTypeface(tf);
        }
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return ellipsized;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!settingCutText)
            fullText = text;
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (multilineEllipsize == ELLIPSIZE_NONE || fullText == null)
            return;
        int maxLines = getMaxLines();
        int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec))
                - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE || width <= 0)
            return;
        CharSequence shown = cutText(fullText, width, maxLines);
        if (!shown.toString().equals(getText().toString())) {
            settingCutText = true;
            setText(shown);
            settingCutText = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        setEllipsized(shown != fullText);
    }

    /**
     * The text itself when it fits in maxLines at this width, else its start up to the last line's
     * end, less room for the ellipsis (and, with preserve_words, back to a word break).
     */
    private CharSequence cutText(CharSequence text, int width, int maxLines) {
        Layout layout = new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (layout.getLineCount() <= maxLines)
            return text;
        int lastStart = layout.getLineStart(maxLines - 1);
        int end = Math.min(text.length(), layout.getLineEnd(maxLines - 1));
        float room = width - getPaint().measureText(ELLIPSIS);
        while (end > lastStart && getPaint().measureText(text, lastStart, end) > room)
            end--;
        if (multilineEllipsize == ELLIPSIZE_PRESERVE_WORDS) {
            // Cut at the last break at or before end; a single word longer than the line is cut.
            int wordEnd = end;
            while (wordEnd > lastStart && (wordEnd == text.length() || !Character.isWhitespace(text.charAt(wordEnd))))
                wordEnd--;
            if (wordEnd > lastStart)
                end = wordEnd;
        }
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1)))
            end--;
        return new SpannableStringBuilder(text, 0, end).append(ELLIPSIS);
    }

    private void setEllipsized(boolean ellipsized) {
        if (this.ellipsized != ellipsized) {
            this.ellipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners)
                listener.ellipsizeStateChanged(ellipsized);
        }
    }
}
