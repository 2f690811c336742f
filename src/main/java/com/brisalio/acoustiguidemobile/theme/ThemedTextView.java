/*
 * A TextView whose text styling and background come from a themable entry looked up by screen name
 * and id. Each constructor builds a TextThemer and calls setThemable, so the first lookup and
 * styling happen during construction. On every later theme update, TextThemer applies text
 * attributes through Theme.setText and then lets the inherited ViewThemer handle the background.
 * The setHtml methods format HTML with the themable's font when one is defined, and fall back to
 * an unstyled FontStyler otherwise.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.component.RichTextUtil;
import com.brisalio.widget.TristanTextView;

public class ThemedTextView extends TristanTextView implements IThemedView
{
	/**
	 * Adds text styling on top of the background handling of ViewThemer. It is generic over any
	 * TextView subclass, so other themed text widgets can reuse it.
	 */
	public static class TextThemer<T extends TextView> extends ViewThemer<T>
	{
		public TextThemer(T view, boolean includeBackground)
		{
			super(view, includeBackground);
		}
		public TextThemer(T view, boolean includeBackground, boolean ignoreBackgroundPadding)
		{
			super(view, includeBackground, ignoreBackgroundPadding);
		}
		public TextThemer(T view, boolean includeBackground, boolean ignoreBackgroundPadding, boolean includeCurrentLanguage)
		{
			super(view, includeBackground, ignoreBackgroundPadding, includeCurrentLanguage);
		}
		
		@Override
		protected void updateView(Theme.Themable oldTheme)
		{
			// Text attributes are applied first, and Theme.setText also receives the previous
			// themable. Then super sets or clears the background according to includeBackground.
			Theme.setText(theme, view, oldTheme);
			super.updateView(oldTheme);
		}
	}
	private ViewThemer<TextView> themer;
	
	public ThemedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attribute defaults: the background is themed, padding is not preserved, and the current
		// language is not included. A missing screen or id attribute gives null, which leaves the
		// themable null after updateTheme.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedTextView);
		themer = new TextThemer<TextView>(this, a.getBoolean(R.styleable.ThemedTextView_themable_background, true),
				a.getBoolean(R.styleable.ThemedTextView_themable_ignore_background_padding, false),
				a.getBoolean(R.styleable.ThemedTextView_themable_current_language, false)).setThemable(a.getString(R.styleable.ThemedTextView_themable_screen), a.getString(R.styleable.ThemedTextView_themable_id));
		// All attribute reads happen before recycle, because a TypedArray must not be read after
		// it is returned.
		a.recycle();
	}
	
	/**
	 * Uses the three-argument TextThemer, so includeCurrentLanguage keeps its default of false.
	 */
	public ThemedTextView(Context context, String themable_screen, String themable_id, boolean includeBackground, boolean ignoreBackgroundPadding)
	{
		super(context);
		themer = new TextThemer<TextView>(this, includeBackground, ignoreBackgroundPadding).setThemable(themable_screen, themable_id);
	}
	
	public ThemedTextView(Context context, String themable_screen, String themable_id, boolean includeBackground, boolean ignoreBackgroundPadding, boolean includeCurrentLanguage)
	{
		super(context);
		themer = new TextThemer<TextView>(this, includeBackground, ignoreBackgroundPadding, includeCurrentLanguage).setThemable(themable_screen, themable_id);
	}

	@Override
	public ViewThemer<? extends View> getThemer()
	{
		return themer;
	}
	
	/**
	 * Returns null while no themable is resolved, for example when the screen or id is unset.
	 * Otherwise it returns the themable's default color.
	 */
	public Integer getThemeColor()
	{
		return themer.getThemable() != null ? themer.getThemable().color.get() : null;
	}
	
	/**
	 * Same as getThemeColor, but reads the "on" color key.
	 */
	public Integer getThemeOnColor()
	{
		return themer.getThemable() != null ? themer.getThemable().color.get("on") : null;
	}
	
	public void setHtml(String text)
	{
		Theme.Themable theme = themer.getThemable();
		// Newlines are converted before the branch, so both the themed and the fallback path parse
		// the same markup.
		text = RichTextUtil.convertHtmlNewlinesWithDirectionalMarks(text);
		// A null at any level (themable, its text section, or its font) selects the plain
		// FontStyler built with null arguments.
		if (theme == null || theme.text == null || theme.text.font == null)
			setText(new RichTextUtil.FontStyler(null, null).fromHTML(text));
		else
			setText(theme.text.font.html(text));
	}
	
	/**
	 * Like setHtml(String), but hyperlinks get hyperlinkColor and clicks go to hyperlinkListener.
	 * In the fallback path the color is set on the styler before parsing.
	 */
	public void setHtml(String text, int hyperlinkColor, RichTextUtil.HyperlinkClickListener hyperlinkListener)
	{
		Theme.Themable theme = themer.getThemable();
		text = RichTextUtil.convertHtmlNewlinesWithDirectionalMarks(text);
		if (theme == null || theme.text == null || theme.text.font == null)
			setText(new RichTextUtil.FontStyler(null, null).setHyperlinkColor(hyperlinkColor).fromHTML(text, hyperlinkListener));
		else
			setText(theme.text.font.html(text, hyperlinkColor, hyperlinkListener));
	}
}
