/*
 * A vertical menu row, inflated from the menu_item layout, with a title, left and right icon
 * slots, a text icon that can take the left image's place, and a divider. Titles are styled in one
 * of two ways: the themed setText overloads pass a screen and style id to each view's themer,
 * while the plain overload sets color and typeface directly. The icon setters switch visibility so
 * that the left slot shows the image, the icon_left_none view, or the text icon.
 */
package com.brisalio.acoustiguidemobile.views;

import static com.brisalio.util.ViewUtils.viewop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;

public class MenuItem extends LinearLayout {
	public MenuItem(final Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.menu_item, MenuItem.this);
	}

	public void setText(final CharSequence text, boolean isSelected, String screen) {
		final ThemedTextView tv = (ThemedTextView)findViewById(R.id.title);
		final ThemedImageView divider = (ThemedImageView)findViewById(R.id.divider);

		// Only apply the given screen where the themer doesn't already have one
		if(TextUtils.isEmpty(divider.getThemer().getScreen()))
			divider.getThemer().setScreen(screen);

		if(TextUtils.isEmpty(tv.getThemer().getScreen()))
			tv.getThemer().setScreen(screen);

		tv.getThemer().setId(isSelected ? "menu_item_selected" : "menu_item");

		// screen must be non-null, since equals is called on it; on these two screens the title
		// themer draws no background.
		if(screen.equals("map") || screen.equals("stop_detail"))
			tv.getThemer().setIncludeBackground(false);

		tv.setHtml(text.toString());
	}

	public void setText(final CharSequence text, Integer color, boolean isSelected, String screen) {
		setText(text, isSelected, screen);
		// A null color keeps the themed color; a non-null one is applied after theming, so it
		// wins.
		if (color!=null) {
			final TextView tv = (TextView)findViewById(R.id.title);
			tv.setTextColor(color);
		}
	}

	public void setText(final CharSequence text, int color, boolean isSelected) {

		final TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(text);
		setTextStyle(color, isSelected);
	}
	public void setTextStyle(int color, boolean isSelected) {
		final TextView tv = (TextView)findViewById(R.id.title);
		// A color of 0 means use the default: am_grey when selected, grey_102 otherwise.
		tv.setTextColor(getColor(color, isSelected ? R.color.am_grey : R.color.grey_102));
		tv.setTypeface(AMConfig.getFontRegularSemibold(isSelected ? Typeface.BOLD : Typeface.NORMAL));

	}

	public void setIconLeft(int resId, int color) {
		setIcon(R.id.icon_left, resId, color);
		viewop(this, R.id.text_icon_left).setVisible(false);
		// With resId 0, setIcon hides the image, and icon_left_none is shown in its place.
		viewop(this, R.id.icon_left_none).setVisible(resId==0);
	}

	public void setIconRight(int resId, int color) {
		setIcon(R.id.icon_right, resId, color);
	}

	public void setTextIcon(final CharSequence text, String screen) {
		final ThemedTextView tv = (ThemedTextView)findViewById(R.id.text_icon_left);
		tv.getThemer().setScreen(screen);

		setTextIcon(text);
	}

	public void setTextIcon(final CharSequence text) {
		viewop(this, R.id.text_icon_left).setText(text);
		viewop(this, R.id.text_icon_left).setVisible(true);
		viewop(this, R.id.icon_left).setVisible(false);
		viewop(this, R.id.icon_left_none).setVisible(false);
	}

	public void setDividerVisible(boolean visible) {
		viewop(this, R.id.divider).setVisible(visible);
	}

	@SuppressWarnings("deprecation")
	private void setIcon(int imageViewId, int resId, int color) {
		final ImageView iv = (ImageView)findViewById(imageViewId);
		iv.setImageResource(resId);
		// Color 0 removes any earlier tint; any other color is multiplied into the image's pixels.
		if (color==0) {
			iv.setColorFilter(null);
		} else {
			iv.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		// GONE, not INVISIBLE, so a missing icon takes no space in the row.
		iv.setVisibility(resId==0 ? GONE : VISIBLE);
	}

	private int getColor(int color, int defaultResId) {
		// 0 is the default marker, so a fully transparent black (0x00000000) passed in becomes the
		// resource color.
		return color==0 ? getResources().getColor(defaultResId) : color;
	}
}
