/*
 * Builds an EditText whose shorter constructors chain into the three-argument one. That
 * constructor reads the TristanEditText styleable and passes its caps and typeface indices to the
 * helper it shares with TristanTextView.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText with the app's text attributes: typeface_filename and text_all_caps.
 */
public class TristanEditText extends EditText {
    public TristanEditText(Context context) {
        this(context, null);
    }

    public TristanEditText(Context context, AttributeSet attrs) {
        // Falls back to the platform editTextStyle, so an unstyled instance keeps the stock field
        // look.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public TristanEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanEditText);
        TristanTextView.applyTextAttributes(this, a, R.styleable.TristanEditText_text_all_caps, R.styleable.TristanEditText_typeface_filename);
        // Recycled only after the helper has finished reading the array.
        a.recycle();
    }
}
