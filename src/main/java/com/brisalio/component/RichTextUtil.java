package com.brisalio.component;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.brisalio.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class RichTextUtil {

    public static interface HyperlinkClickListener {
        void onHyperlinkClicked(String url);
    }
    
    /*
     * Extends every MetricAffectingSpan outward so that it starts and ends
     * at the nearest line-break point (space, tab or newline), i.e. the span
     * always covers whole words.
     */
    public static CharSequence workaroundSpanLayoutBug(CharSequence in) {
        if (in instanceof Spanned) {
            // Spans are moved on this copy and the input object is left as it was. The returned
            // text carries the same span objects as the input.
            SpannableString ss = new SpannableString(in);

            MetricAffectingSpan[] spans = ss.getSpans(0, ss.length(), MetricAffectingSpan.class);
            for (MetricAffectingSpan span: spans) {
                int spanStart = ss.getSpanStart(span);
                int spanEnd = ss.getSpanEnd(span);

                // Walks left from the character before the span. The result is the break
                // character's index, or -1 at the start of the text, so +1 gives the first
                // character of the word. Example: in "hello world" a span over 8..9 ("r") becomes
                // 6..11 ("world").
                int lineStart = findLinebreakPoint(ss, spanStart-1, -1) + 1;
                // spanEnd is exclusive, so the search starts on it. A break character there leaves
                // the end unchanged, and with no break the result is ss.length().
                int lineEnd = findLinebreakPoint(ss, spanEnd, 1);

                if (spanStart != lineStart || spanEnd != lineEnd) {
                    ss.removeSpan(span);
                    // The span is re-set with SPAN_EXCLUSIVE_EXCLUSIVE, so its original flags are
                    // not kept.
                    ss.setSpan(span, lineStart, lineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            return ss;
        } else {
            return in;
        }
        
    }

    /**
     * Returns the index of the first space, newline or tab from x onward in the given direction (x
     * itself included). Returns -1 or ss.length() when the text runs out first. An x already out
     * of range is returned unchanged.
     */
    private static int findLinebreakPoint(SpannableString ss, int x, int direction) {
        while (x >= 0 && x < ss.length()) {
            char ch = ss.charAt(x);
            if (ch == ' ' || ch == '\n' || ch == '\t')
                break;

            x += direction;
        }
        return x;
    }

    /**
     * Shared static map whose spans are only ever attached through CharacterStyle.wrap.
     */
    private final static HashMap<String, CharacterStyle> TAG_NAME_TO_SPAN = new HashMap<String, CharacterStyle>();
    static {
        TAG_NAME_TO_SPAN.put("i", new StyleSpan(Typeface.ITALIC));
        TAG_NAME_TO_SPAN.put("b", new StyleSpan(Typeface.BOLD));
        TAG_NAME_TO_SPAN.put("u", new UnderlineSpan());
        TAG_NAME_TO_SPAN.put("sup", new SuperscriptSpan());
        TAG_NAME_TO_SPAN.put("sub", new SubscriptSpan());
    }

    /**
     * <p>Supports a very simplistic tag parser for adding styled text to Strings.  This method
     * looks for patterns <code>&lt;tag&gt;text&lt;/tag&gt;</code> and, for
     * the tags "i", "b", "u", "sup", and "sub", addes the corresponding spans.
     * The closing tag must match the opening tag exactly; the span lookup ignores case.</p>
     * 
     * @param st The String that has the tags that need to be converted.
     */
    public static CharSequence fromStringWithTags(String st) {
        return fromStringWithTags(st, TAG_NAME_TO_SPAN);
    }

    /**
     * <p>Supports a very simplistic tag parser for adding styled text to Strings.  This method
     * looks for patterns <code>&lt;tag&gt;text&lt;/tag&gt;</code> and, for
     * each tag found (lower-cased) in the given map, addes a wrapped copy of the mapped span.
     * The closing tag must match the opening tag exactly.</p>
     *
     * @param st The String that has the tags that need to be converted.
     * @param tagNameToSpan Maps lower-case tag names to the spans to apply.
     */
    public static CharSequence fromStringWithTags(String st, Map<String, CharacterStyle> tagNameToSpan) {
        // st must not be null.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        
        int indexNextChar = 0;

        while (true) {
            int indexNextTag = st.indexOf('<', indexNextChar);
            if (indexNextTag == -1)
                break;

            int indexRightBracket = st.indexOf('>', indexNextTag);
            if (indexRightBracket == -1)
                break;

            String tagname = st.substring(indexNextTag+1, indexRightBracket);

            String endtag = "</"+tagname+">";
            // The closing tag must match the opening tag's text exactly, case included. A tag
            // holding attributes or spaces therefore never finds its closing tag.
            int indexTagEnd = st.indexOf(endtag, indexRightBracket+1);
            // When a tag has no '>' or no closing tag, parsing stops. Everything from
            // indexNextChar on, that tag included, is then appended as literal text by the final
            // append.
            if (indexTagEnd == -1)
                break;

            sb.append(st.substring(indexNextChar, indexNextTag));
            int indexStart = sb.length();

            // Content is not parsed further, so nested tags stay in the output as literal text.
            // Example: "a<b>x</b>c" yields "axc" with the span over 1..2.
            String spanString = st.substring(indexRightBracket+1, indexTagEnd);
            sb.append(spanString);

            // Tags with no mapped span are still removed, and their content is kept unstyled.
            CharacterStyle span = tagNameToSpan.get(tagname.toLowerCase());
            if (span != null) {
                int indexEnd = indexStart + spanString.length();

                // The shared spans in TAG_NAME_TO_SPAN are never attached directly. A span object
                // holds only one range per Spannable, so setting the same instance twice would
                // move it rather than add a second range. Wrapping gives each tag occurrence its
                // own object.
                final CharacterStyle wrapperSpan = CharacterStyle.wrap(span);
                sb.setSpan(wrapperSpan, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            indexNextChar = indexTagEnd + endtag.length();
        }

        sb.append(st.substring(indexNextChar));

        return sb;
    }


    /**
     * <p>Joins a series of strings.  Segments that are null or have a length of zero are ignored.</p>
     * 
     * <p>See {@link #appendJoined(Appendable, CharSequence, CharSequence, CharSequence, CharSequence...)}
     * for appending to other objects (such as {@link StringBuilder}).</p>
     * 
     * @param prepend A character sequence that will prepend the joined string if any of the parameterString
     * parameters have actual content (length > 0).  This String will not be included if there are no actual
     * items to list inside of the parenthesis.  This String can be null or the empty string.
     * @param separator A character sequence that will join each non-empty parameterStrings.  This String can be
     * null or the empty string
     * @param terminator A character sequence that will terminate the joined string if any of the parameterString
     * parameters have actual content (length > 0).  This String will not be included if there are no actual items
     * to list inside of the parenthesis.  This String can be null or the empty string.
     * @param parameterStrings A series of strings that should be joined into one continuous string.
     * @return A Spannable String that includes the prepend String, the separator String, the terminator String,
     * and each of the parameterStrings that are not null and have a length greater than zero.
     */
    public static SpannableStringBuilder join(CharSequence prepend, CharSequence separator, CharSequence terminator, CharSequence... parameterStrings) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        appendJoined(sb, prepend, separator, terminator, parameterStrings);

        return sb;
    }
    
    /**
     * <p>Joins a series of strings.  Segments that are null or have a length of zero are ignored.</p>
     * 
     * @param appendable An object that accepts {@link Appendable#append(CharSequence)}.
     * @param prepend A character sequence that will prepend the joined string if any of the parameterString
     * parameters have actual content (length > 0).  This String will not be included if there are no actual
     * items to list inside of the parenthesis.  This String can be null or the empty string.
     * @param separator A character sequence that will join each non-empty parameterStrings.  This String can be
     * null or the empty string
     * @param terminator A character sequence that will terminate the joined string if any of the parameterString
     * parameters have actual content (length > 0).  This String will not be included if there are no actual items
     * to list inside of the parenthesis.  This String can be null or the empty string.
     * @param parameterStrings A series of strings that should be joined into one continuous string.
     * @return The appendable object.
     */
    public static Appendable appendJoined(Appendable appendable, CharSequence prepend, CharSequence separator, CharSequence terminator, CharSequence... parameterStrings) {
        // prependAdded also records that an item has been written. The separator goes only between
        // items, and the terminator only after at least one item. Example: ("(", ", ", ")", "a",
        // null, "", "b") gives "(a, b)". With only null or empty items, nothing is appended.
        boolean prependAdded = false;
        
        // On IOException the appendable keeps whatever was written before the failure and is still
        // returned.
        try {
            for (CharSequence param : parameterStrings) {
                if (param != null && param.length() != 0) {
                    if (prependAdded) {
                        if (separator != null)
                            appendable.append(separator);
                    } else {
                        prependAdded = true;
                    
                        if (prepend != null)
                            appendable.append(prepend);
                    }
                    
                    appendable.append(param);
                }
            }

            if (prependAdded && terminator != null) {
                appendable.append(terminator);
            }
            
        } catch (IOException e) {
            // This shouldn't happen with SpannableStringBuilder
            e.printStackTrace();
        }
        
        return appendable;
    }
    
    /**
     * <p>Returns a Spanned version of the string with the indicated span.  If the passed-in string
     * is null, no span will be added and null will be returned.</p>
     * 
     * @param st The string
     * @param span The span the string will use
     * @return A SpannableString with the spans added.
     */
    public static SpannableString spanned(CharSequence st, Object span) {
        SpannableString result;
        if (st == null) {
            result = null;
        } else {
            result = new SpannableString(st);
            // The span covers the whole text.
            result.setSpan(span, 0, st.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    /** Converts a string to uppercase, retaining the original spans */
    public static CharSequence toUppercase(CharSequence st) {
        if (st == null)
            return null;
        
        
        String string = st.toString();
        // Uses the default locale's case rules.
        string = string.toUpperCase();
        
        CharSequence retval = string;
        // Only Spannable input keeps its spans. Any other CharSequence, including a Spanned that
        // is not Spannable, comes back as a plain String.
        if (st instanceof Spannable) {
            Spannable spanned = (Spannable) st;

            SpannableString newString = new SpannableString(string);
            retval = newString;

            // Copy the spans
            Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
            for (Object o : spans) {
                int start = spanned.getSpanStart(o);
                int end = spanned.getSpanEnd(o);
                int flags = spanned.getSpanFlags(o);

                // Offsets are copied as they are, so they line up only while uppercasing keeps
                // each character at its index. The same span objects end up attached to both the
                // input and the result.
                newString.setSpan(o, start, end, flags);
            }

        }
        
        return retval;
    }
    
    
    /**
     * Matches <br>, </br>, <br/>, <p>, </p> and <p/> exactly as written (lower case, no spaces or
     * attributes), plus CRLF. A lone \n is already a newline and is left for the later steps.
     */
    private static final Pattern patternToNewline = Pattern.compile("(</?(br|p)/?>|\r\n)");
    /**
     * Matches three or more newlines with any whitespace between them, such as "\n\n \n". Each run
     * collapses to exactly "\n\n", so at most one blank line survives.
     */
    private static final Pattern patternReduceNewlines = Pattern.compile("\n\\s*\n(\\s*\n)+");

    /**
     * Prepares html data for the Android framework: br and p tags as well as Windows linefeeds (\r\n)
     * become newlines, leading and trailing newlines are trimmed, runs of three or more newlines are
     * reduced to two, and every newline is then written as a &lt;br/&gt; tag.
     *
     * The result is meant to be passed through {@link Html#fromHtml(String)}.
     *
     * @param htmlDataWithNewLines The html data we want to convert to an android compatible set of newlines
     * @return Converted html with proper newlines
     */
    public static String convertHtmlNewlines( final String htmlDataWithNewLines ){
        String convertedString = null;

        if( htmlDataWithNewLines != null ) {
            // Trimming and reduction must run while newlines are still '\n', since the patterns no
            // longer see them once they become <br/>. Example: "<p>a</p><br><br><br>b" becomes
            // "\na\n\n\n\nb", is trimmed to "a\n\n\n\nb", reduced to "a\n\nb" and returned as
            // "a<br/><br/>b".
            convertedString = patternToNewline.matcher(htmlDataWithNewLines).replaceAll("\n");

            // Trim off the newlines before and after the content block.
            int start = 0; // Beginning of what we will keep
            // Only '\n' is trimmed; other leading or trailing whitespace stays.
            int end = convertedString.length(); // End of what we will keep (exclusive)

            // Run start to first non-newline character
            while( start < end && convertedString.charAt(start)=='\n' ) start++;
            while( start < end && convertedString.charAt(end-1) == '\n' ) end--;

            // Send out the trimmed result
            convertedString = convertedString.substring(start,end);

            // Now that the content has been trimmed, just replace back to the proper linefeed sequence.
            convertedString = patternReduceNewlines.matcher(convertedString).replaceAll("\n\n").replace("\n", "<br/>");
        }

        return convertedString;
    }

    /**
     * Prepares html data for the Android framework in the same way as {@link #convertHtmlNewlines(String)},
     * but first applies {@link StringUtils#stringWithParagraphDirectionalMarks} and writes each newline as a
     * &lt;br/&gt; tag followed by the directional mark of the locale (right-to-left or left-to-right mark).
     *
     * The result is meant to be passed through {@link Html#fromHtml(String)}.
     *
     * @param htmlDataWithNewLines The html data we want to convert to an android compatible set of newlines
     * @return Converted html with proper newlines
     */
    public static String convertHtmlNewlinesWithDirectionalMarks( final String htmlDataWithNewLines ){
        String convertedString = null;

        if( htmlDataWithNewLines != null ) {
            convertedString = patternToNewline.matcher(htmlDataWithNewLines).replaceAll("\n");

            // Trim off the newlines before and after the content block.
            int start = 0; // Beginning of what we will keep
            int end = convertedString.length(); // End of what we will keep (exclusive)

            // Run start to first non-newline character
            while( start < end && convertedString.charAt(start)=='\n' ) start++;
            while( start < end && convertedString.charAt(end-1) == '\n' ) end--;

            // Send out the trimmed result
            convertedString = convertedString.substring(start,end);

            // Now that the content has been trimmed, reduce runs of blank lines.
            convertedString = patternReduceNewlines.matcher(convertedString).replaceAll("\n\n");
            // Marks are added after blank-line reduction, so the reduce pattern still sees plain
            // newlines.
            CharSequence preFixedText = StringUtils.stringWithParagraphDirectionalMarks(convertedString);

            // Per locale we will have to append a ltr mark or a rtl mark
            int directionReplacement = StringUtils.isLocaleRightToLeft() ?
                    0x200F:// rtl mark
                    0x200E;// ltr mark

            // Falls back to the reduced text when the marked text is null or empty.
            convertedString = !TextUtils.isEmpty( preFixedText ) ? preFixedText.toString() : convertedString;
            // Each <br/> is followed by the locale's mark (U+200F or U+200E), so every line after
            // a break starts with it.
            convertedString = convertedString.replace("\n", String.format("<br/>%s", ((char) directionReplacement)));
        }

        return convertedString;
    }


    /**
     * Replaces the bold and italic StyleSpans produced by Html.fromHtml with spans using the given
     * typefaces. A null typeface leaves the platform style in place. Setters return this so calls
     * can be chained.
     */
    public static class FontStyler {
        protected Typeface typefaceBold;
        protected Typeface typefaceItalic;
        protected Typeface typefaceHyperlink;
        protected Typeface typefaceBoldItalic;
        /**
         * 0 means no custom color: updateDrawState then keeps the color set by ClickableSpan.
         * Fully transparent 0x00000000 therefore cannot be chosen as a link color.
         */
        protected int hyperlinkColor = 0;
        private boolean disableRelativeSizes = false;
        private boolean lineBreakNewlines = false;

        public FontStyler(Typeface typefaceBold, Typeface typefaceItalic, Typeface typefaceBoldItalic) {
            this.typefaceBold = typefaceBold;
            this.typefaceItalic = typefaceItalic;
            this.typefaceBoldItalic = typefaceBoldItalic;
        }

        public FontStyler(Typeface typefaceBold, Typeface typefaceItalic) {
            this(typefaceBold, typefaceItalic, null);
        }

        public FontStyler setTypefaceLink(Typeface typefaceLink) {
            this.typefaceHyperlink = typefaceLink;
            return this;
        }


        public FontStyler setHyperlinkColor(int hyperlinkColor) {
            this.hyperlinkColor = hyperlinkColor;
            return this;
        }

        public FontStyler setDisableRelativeSizes(boolean disableRelativeSizes) {
            this.disableRelativeSizes = disableRelativeSizes;
            return this;
        }

        public FontStyler setLineBreakNewlines(boolean lineBreakNewlines) {
            this.lineBreakNewlines = lineBreakNewlines;
            return this;
        }

        public Typeface getTypefaceBold() {
            return typefaceBold;
        }

        public Typeface getTypefaceItalic() {
            return typefaceItalic;
        }

        public Typeface getTypefaceHyperlink() {
            return typefaceHyperlink;
        }

        public Typeface getTypefaceBoldItalic() {
            return typefaceBoldItalic;
        }

        public CustomTypefaceSpan spanBold() {
            return typefaceBold != null ? new CustomTypefaceSpan(typefaceBold) : null;
        }

        public CustomTypefaceSpan spanItalic() {
            return typefaceItalic != null ? new CustomTypefaceSpan(typefaceItalic) : null;
        }

        /**
         * Falls back from bold-italic to italic, then to bold. Returns null only when no typeface
         * is set.
         */
        public CustomTypefaceSpan spanBoldItalic() {
            return typefaceBoldItalic != null ? new CustomTypefaceSpan(typefaceBoldItalic) :
                    typefaceItalic != null ? new CustomTypefaceSpan(typefaceItalic) :
                    typefaceBold != null ? new CustomTypefaceSpan(typefaceBold) :
                            null;
        }

        public CustomTypefaceSpan spanHyperlink() {
            return typefaceHyperlink != null ? new CustomTypefaceSpan(typefaceHyperlink) : null;
        }

        private static final Pattern newlinesPattern = Pattern.compile("\r\n|\n");

        /**
         * Parses HTML into styled text.
         * Relative sizes are stripped if disabled; bold, italic, and boldItalic spans are replaced
         * using the appropriate typeface. Links become clickable if a listener is given, otherwise they are removed.
         * @param html The HTML to parse.
         * @param imageGetter Image Getter, to handle images.
         * @param tagHandler Tag Handler, to handle non-standard tags.
         * @param hyperlinkClickListener Receives the URL of a clicked link; may be null.
         * @return The styled text, or null if html is null.
         */
        public CharSequence fromHTML(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler, final HyperlinkClickListener hyperlinkClickListener) {
            SpannableString result;
            if (html == null) {
                result = null;
            } else {
                // Html.fromHtml treats raw newlines as whitespace. A CRLF pair yields a single
                // <br>; a lone \r is kept.
                if (lineBreakNewlines) {
                    // HTML processing won't translate newlines into line breaks
                    html = newlinesPattern.matcher(html).replaceAll("<br>");
                }

                // Copied into a SpannableString so spans can be removed and re-set below.
                result = new SpannableString(Html.fromHtml(html, imageGetter, tagHandler));

                // First, let's see if we should even worry about applying relative sizes
                if (disableRelativeSizes) {
                    // RelativeSizeSpans come from tags such as <big>, <small> and headings.
                    // Removing them keeps the text at the view's own size.
                    RelativeSizeSpan[] spans = result.getSpans(0, result.length(), RelativeSizeSpan.class);
                    for (RelativeSizeSpan span: spans) {
                        result.removeSpan(span);
                    }
                }

                // Collected once before any replacement; the loop below works on this snapshot.
                // Link handling in between does not touch StyleSpans.
                StyleSpan[] spans = result.getSpans(0, result.length(), StyleSpan.class);

                if (hyperlinkClickListener != null) {
                    URLSpan[] urlSpans = result.getSpans(0, result.length(), URLSpan.class);
                    for (final URLSpan span: urlSpans) {
                        int spanStart = result.getSpanStart(span);
                        int spanEnd = result.getSpanEnd(span);
                        int spanFlags = result.getSpanFlags(span);

                        // Color and typeface are captured when the text is built. Later setter
                        // calls do not affect text already returned.
                        final int linkColor = hyperlinkColor;
                        final Typeface linkTypeface = typefaceHyperlink;

                        // Replacing the URLSpan, which handles the click itself, routes clicks to
                        // the listener instead. The original span's start, end and flags are
                        // reused.
                        ClickableSpan clickable = new ClickableSpan() {
                            @Override
                            public void onClick(View marshmallow) {
                                hyperlinkClickListener.onHyperlinkClicked(span.getURL());
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // The superclass applies the paint's link color and underline
                                // first. The checks below override only what has been configured.
                                super.updateDrawState(ds);

                                if (linkColor != 0) {
                                    ds.setColor(linkColor);
                                }

                                if (linkTypeface != null) {
                                    ds.setTypeface(linkTypeface);
                                }
                            }
                        };
                        result.removeSpan(span);
                        result.setSpan(clickable, spanStart, spanEnd, spanFlags);
                    }
                } else {
                    // Without a listener, links are dropped so they render and behave as plain
                    // text.
                    URLSpan[] urlSpans = result.getSpans(0, result.length(), URLSpan.class);
                    for (URLSpan span: urlSpans) {
                        result.removeSpan(span);
                    }
                }

                for (StyleSpan span: spans) {
                    CustomTypefaceSpan newSpan = null;

                    switch (span.getStyle()) {
                        case Typeface.BOLD:
                            newSpan = spanBold();
                            break;
                        case Typeface.ITALIC:
                            newSpan = spanItalic();
                            break;
                        case Typeface.BOLD_ITALIC:
                            newSpan = spanBoldItalic();
                           break;
                    }

                    // A null replacement (no typeface configured) leaves the original StyleSpan,
                    // so the platform's own bold or italic style still applies. Replacements get
                    // SPAN_EXCLUSIVE_EXCLUSIVE, not the old flags.
                    if (newSpan != null) {
                        int spanStart = result.getSpanStart(span);
                        int spanEnd = result.getSpanEnd(span);
                        result.removeSpan(span);
                        result.setSpan(newSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            return result;
        }

        /**
         * Parses HTML into styled text, without image getter, tag handler or link listener.
         * @param html The HTML to parse.
         * @return The styled text, or null if html is null.
         */
        public CharSequence fromHTML(String html) {
            return fromHTML(html, null, null, null);
        }

        /**
         * Parses HTML into styled text with clickable links.
         * @param html The HTML to parse.
         * @param hyperlinkClickListener Receives the URL of a clicked link; may be null.
         * @return The styled text, or null if html is null.
         */
        public CharSequence fromHTML(String html, HyperlinkClickListener hyperlinkClickListener) {
            return fromHTML(html, null, null, hyperlinkClickListener);
        }

        /**
         * Parses HTML into styled text, without link listener.
         * @param html The HTML to parse.
         * @param imageGetter Image Getter, to handle images.
         * @param tagHandler Tag Handler, to handle non-standard tags.
         * @return The styled text, or null if html is null.
         */
        public CharSequence fromHTML(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
            return fromHTML(html, imageGetter, tagHandler, null);
        }

    }
}
