/*
 * Builds a Button whose one-argument and two-argument constructors chain into the three-argument
 * one. That constructor reads the TristanButton styleable, hands its caps and typeface entries to
 * TristanTextView.applyTextAttributes, then recycles the array.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button with the app's text attributes: typeface_filename and text_all_caps.
 */
public class TristanButton extends Button {
    public TristanButton(Context context) {
        this(context, null);
    }

    public TristanButton(Context context, AttributeSet attrs) {
        // Without a style, the platform button style is used so the view still looks like a stock
        // Button.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TristanButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanButton);
        TristanTextView.applyTextAttributes(this, a, R.styleable.TristanButton_text_all_caps, R.styleable.TristanButton_typeface_filename);
        a.recycle();
    }
}
