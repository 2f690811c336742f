/*
 * Resolves a themable entry for a view from a screen name and an id, and reapplies it whenever its
 * inputs change. Every setter stores its value and then calls updateTheme. updateTheme looks the
 * entry up in AMTheme's current theme, keeps the previous themable, and passes it to updateView.
 * Subclasses override updateView to style more than the background, and they call super to keep
 * the background step. Setters return this, so they can be chained after construction.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.view.View;

public class ViewThemer<T extends View>
{
	protected T view;
	protected boolean includeBackground;
	protected boolean ignoreBackgroundPadding;
	protected boolean includeCurrentLanguage = false;
	
	private String themable_id = null;
	private String themable_screen = null;
	/**
	 * Stays null until both screen and id are non-null.
	 */
	protected Theme.Themable theme = null;
	
	public ViewThemer(T view, boolean includeBackground)
	{
		this.view = view;
		this.includeBackground = includeBackground;
	}
	
	public ViewThemer(T view, boolean includeBackground, boolean ignoreBackgroundPadding)
	{
		this.view = view;
		this.includeBackground = includeBackground;
		this.ignoreBackgroundPadding = ignoreBackgroundPadding;
	}
	
	public ViewThemer(T view, boolean includeBackground, boolean ignoreBackgroundPadding, boolean includeCurrentLanguage)
	{
		this.view = view;
		this.includeBackground = includeBackground;
		this.ignoreBackgroundPadding = ignoreBackgroundPadding;
		this.includeCurrentLanguage = includeCurrentLanguage;
	}
	
	public ViewThemer<T> setId(String id)
	{
		themable_id = id;
		updateTheme();
		return this;
	}
	
	public ViewThemer<T> setScreen(String screen)
	{
		themable_screen = screen;
		updateTheme();
		return this;
	}
	
	/**
	 * Sets both values before a single update. Calling setId and then setScreen would run two
	 * lookups, and the first could run with the screen still null.
	 */
	public ViewThemer<T> setThemable(String screen, String id)
	{
		themable_screen = screen;
		themable_id = id;
		updateTheme();
		return this;
	}
	
	public ViewThemer<T> setIncludeBackground(boolean includeBackground)
	{
		this.includeBackground = includeBackground;
		updateTheme();
		return this;
	}
	
	public String getId()
	{
		return themable_id;
	}
	
	public String getScreen()
	{
		return themable_screen;
	}
	
	public Theme.Themable getThemable()
	{
		return theme;
	}
	
	/**
	 * Re-resolves against whatever AMTheme.getCurrentTheme returns at call time, and then restyles
	 * the view even when the themable is unchanged.
	 */
	public void updateTheme()
	{
		Theme.Themable oldTheme = theme;
		if (themable_id == null || themable_screen == null)
			theme = null;
		else
		{
			// The language-aware overload is used only when the flag is set; otherwise the
			// two-argument lookup is used.
			if (includeCurrentLanguage)
				theme = AMTheme.getCurrentTheme().getThemable(themable_screen, themable_id, includeCurrentLanguage);
			else
				theme = AMTheme.getCurrentTheme().getThemable(themable_screen, themable_id);
		}
		updateView(oldTheme);
	}
	
	/**
	 * When the background is included, Theme.setBackground receives the themable even if it is
	 * null. When it is excluded, resource 0 removes any background.
	 */
	protected void updateView(Theme.Themable oldTheme)
	{
		if (includeBackground)
		{
			int paddingTop = 0;
			int paddingRight = 0;
			int paddingLeft = 0;
			int paddingBottom = 0;
			
			// Setting a background drawable can replace the view's padding with the drawable's own
			// padding, which is why the values are captured before the change.
			if (ignoreBackgroundPadding)
			{
				//store padding & then reapply after background changes
				paddingTop = view.getPaddingTop();
				paddingLeft = view.getPaddingLeft();
				paddingBottom = view.getPaddingBottom();
				paddingRight = view.getPaddingRight();
			}
			
			Theme.setBackground(theme, view);
			
			if (ignoreBackgroundPadding)
			{
				//reapply original padding
				view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			}
		}
		else
			view.setBackgroundResource(0);
	}
}
