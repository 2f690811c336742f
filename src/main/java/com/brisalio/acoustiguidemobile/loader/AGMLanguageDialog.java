package com.brisalio.acoustiguidemobile.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Language picker whose items carry language codes. The selected code is the chosen item's value.
 */
public class AGMLanguageDialog extends AGMMessageDialogImpl<String> implements IAutourDialog.Language {

    public AGMLanguageDialog(DialogListener listener, String context, List<String> languages) {
        this(listener, context, languages, null);
    }

    public AGMLanguageDialog(DialogListener listener, String context, List<String> languages, String languageDefault) {
        // The final flag is true only when a default language is given, and that default is passed
        // as the preselected option.
        super(listener, context, S.DIALOG_TITLE_LANGUAGE(), S.DIALOG_TEXT_LANGUAGE(),
                itemsFromLanguages(languages), languageDefault, languageDefault != null);
    }

    /**
     * Turns language codes into items labelled with localized names, kept in input order. A
     * skipped language never appears in the list.
     */
    protected static List<Item<String>> itemsFromLanguages (List<String> languages) {
        List<Item<String>> options = new ArrayList<Item<String>>();
        for (String language : languages) {
            Locale locale = new Locale(language);
            String name = Util.getLocalizedLanguage(locale);
            boolean languageSupported = true;
            // On API levels below 14, Hindi is offered only if the font can draw its name.
            if (Build.VERSION.SDK_INT < 14) {
                // do not include Hindi, unless it can be rendered
                if (language.equals("hi"))
                {
                    languageSupported = canRenderString(name);
                }
            }

            if (languageSupported) {
                Item<String> option = new Item<String>(name, language);
                options.add(option);
            }
        }
        return options;
    }
    
    @Override
    public String getSelectedLanguageCode() {
        return selectedOption;
    }

    /**
     * Draws the first two distinct code points in both orders. If the font lacks both glyphs, both
     * render as identical fallback glyphs and the bitmaps match, so the string counts as
     * unrenderable.
     */
    public static boolean canRenderString(String str){ 
        int codepoints[] = new int[2];
        int codepointsBackwards[] = new int[2];

        // Find the first two distinct code points, in order and in reverse order.
        int codepoint;
        for(int i = 0; i < str.length(); i += Character.charCount(codepoint)){
            codepoint = str.codePointAt(i);
            if(codepoints[0] == 0){
                codepoints[0] = codepoint;
                codepointsBackwards[1] = codepoint;
            }else if(codepoint != codepoints[0]){
                codepoints[1] = codepoint;
                codepointsBackwards[0] = codepoint;
                break;
            }
        }

        // Draw the two glyphs, and get the bitmaps associated with those two glyphs.
        // If the glyphs are not the same, they were able to be rendered.
        return !areBitmapsEqual(drawString(new String(codepoints, 0, 2)), drawString(new String(codepointsBackwards, 0, 2)));
    }

    private static Bitmap drawString(String str){
        // Some arbitrary paintbrush for adding code points to the bitmap.
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.WHITE);

        // What size does str need?
        Rect textBounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), textBounds);

        // Create that bitmap and color it black.
        Bitmap theBitmap = Bitmap.createBitmap(textBounds.width(), textBounds.height(), Bitmap.Config.ARGB_8888);
        theBitmap.eraseColor(Color.BLACK);

        // Draw the glyphs to the canvas and there you have it.
        Canvas canvas = new Canvas(theBitmap);
        // Offsetting by the bounds' left and top puts the glyphs at the bitmap's top-left corner,
        // since top is negative above the baseline.
        canvas.drawText(str, -textBounds.left, -textBounds.top, paint);

        return theBitmap;
    }

    /**
     * Bitmaps of different sizes count as different. Otherwise every pixel is compared.
     */
    private static boolean areBitmapsEqual(Bitmap image1, Bitmap image2){
        if(image1.getWidth() != image2.getWidth() || image1.getHeight() != image2.getHeight())
            return false;

        for(int i = 0; i < image1.getHeight(); i++)
            for(int j = 0; j < image1.getWidth(); j++)
                if(image1.getPixel(j, i) != image2.getPixel(j, i))
                    return false;

        return true;
    }
}
