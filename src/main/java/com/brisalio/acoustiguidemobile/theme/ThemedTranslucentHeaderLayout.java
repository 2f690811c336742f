/*
 * A translucent header layout whose background follows the current theme, by delegating to
 * ThemedFrameLayout.BackgroundThemer. The themer is configured either from XML attributes or from
 * constructor arguments, and setThemable resolves the themable right away in either constructor.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.widget.TranslucentHeaderLayout;

public class ThemedTranslucentHeaderLayout extends TranslucentHeaderLayout implements IThemedView
{
	private ViewThemer<?> themer;
	
	public ThemedTranslucentHeaderLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedTranslucentHeaderLayout);
		// The background is themed unless the attribute disables it. Padding is preserved only
		// when the ignore-padding attribute is true.
		themer = new ThemedFrameLayout.BackgroundThemer(this, a.getBoolean(R.styleable.ThemedTranslucentHeaderLayout_themable_background, true),
				a.getBoolean(R.styleable.ThemedRelativeLayout_themable_ignore_background_padding, false)).setThemable(a.getString(R.styleable.ThemedTranslucentHeaderLayout_themable_screen), a.getString(R.styleable.ThemedTranslucentHeaderLayout_themable_id));
		a.recycle();
	}
	
	public ThemedTranslucentHeaderLayout(Context context, String themable_screen, String themable_id, boolean includeBackground, boolean ignoreBackgroundPadding)
	{
		super(context);
		themer = new ThemedFrameLayout.BackgroundThemer(this, includeBackground, ignoreBackgroundPadding).setThemable(themable_screen, themable_id);
	}

	/**
	 * Exposes the themer through IThemedView, so callers can change the screen or id later, which
	 * re-resolves and reapplies the background.
	 */
	@Override
	public ViewThemer<? extends View> getThemer()
	{
		return themer;
	}
}
