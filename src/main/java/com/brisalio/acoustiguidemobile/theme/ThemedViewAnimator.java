/*
 * A ViewAnimator whose background follows the current theme through a BackgroundThemer, built from
 * XML attributes or from constructor arguments. Only the background flag can be configured here.
 * Padding preservation and the language option keep the ViewThemer defaults of false.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewAnimator;

import com.brisalio.acoustiguidemobile.R;

public class ThemedViewAnimator extends ViewAnimator implements IThemedView
{
	private ViewThemer<?> themer;
	
	public ThemedViewAnimator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedViewAnimator);
		// themable_background defaults to true. A missing screen or id attribute leaves the
		// themable null.
		themer = new ThemedFrameLayout.BackgroundThemer(this, a.getBoolean(R.styleable.ThemedViewAnimator_themable_background, true)).setThemable(a.getString(R.styleable.ThemedViewAnimator_themable_screen), a.getString(R.styleable.ThemedViewAnimator_themable_id));
		a.recycle();
	}
	
	public ThemedViewAnimator(Context context, String themable_screen, String themable_id, boolean includeBackground)
	{
		super(context);
		// The programmatic constructor resolves the themable immediately, the same way the XML
		// path does.
		themer = new ThemedFrameLayout.BackgroundThemer(this, includeBackground).setThemable(themable_screen, themable_id);
	}

	@Override
	public ViewThemer<? extends View> getThemer()
	{
		return themer;
	}
}
