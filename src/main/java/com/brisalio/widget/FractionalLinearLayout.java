/*
 * Measures a LinearLayout as a fixed fraction of the space its parent offers when that space is
 * only an upper bound. An AT_MOST 800 width with widthPct 0.5 becomes an EXACTLY 400 spec, while
 * EXACTLY and UNSPECIFIED specs pass through unchanged.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FractionalLinearLayout extends LinearLayout {
	private float widthPct = 1.0f;
	private float heightPct = 1.0f;
	
	public FractionalLinearLayout(Context context) {
		this(context, null);
	}

	public FractionalLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FractionalLinearLayout);
			widthPct = a.getFloat(R.styleable.FractionalLinearLayout_widthPct, widthPct);
			heightPct = a.getFloat(R.styleable.FractionalLinearLayout_heightPct, heightPct);
			a.recycle();
		}
	}
	
	/**
	 * The new fraction takes effect on the next measure pass.
	 */
	public void setWidthPct(float widthPct) {
		this.widthPct = widthPct;
	}

	public void setHeightPct(float heightPct) {
		this.heightPct = heightPct;
	}

	private static int fixupSpec(int spec, float pct) {
		if (MeasureSpec.getMode(spec) == MeasureSpec.AT_MOST) {
			// The fraction is not clamped, so a value above 1 asks for more than the parent's
			// limit.
			int newWidth = (int) ((float) MeasureSpec.getSize(spec) * pct);
			
			return MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
		} else
			return spec;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(fixupSpec(widthMeasureSpec, widthPct), fixupSpec(heightMeasureSpec, heightPct));
	}
	
}
