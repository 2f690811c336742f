package com.brisalio.util;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Changes one view (which may be missing: then every operation does nothing) and tells whether
 * the last operation changed it. Operations return the operator, so they can be chained.
 */
public class ViewOperator {
	private static final int FADE_TIME = 250;

	final View view;
	private final String name;
	private boolean changed;

	protected ViewOperator(View view, String name) {
		this.view = view;
		this.name = name;
	}

	public static ViewOperator of(View view, String name) {
		return new ViewOperator(view, name);
	}

	/** @return true if the last operation changed the view. */
	public boolean didChange() {
		return changed;
	}

	/** Shows the view, or hides it (GONE). */
	public ViewOperator setVisible(boolean visible) {
		return setVisible(visible, false);
	}

	/** Shows or hides (GONE) the view, fading it in or out when animated. */
	public ViewOperator setVisible(final boolean visible, boolean animated) {
		changed = false;
		if (view == null) return this;
		final int visibility = visible ? View.VISIBLE : View.GONE;
		if (view.getVisibility() == visibility) {
			// A fade-out still running is stopped, so its end action can't hide the view.
			if (visible && view.getAlpha() < 1f) {
				view.animate().cancel();
				if (animated) view.animate().alpha(1f).setDuration(FADE_TIME);
				else view.setAlpha(1f);
			}
			return this;
		}
		changed = true;
		view.animate().cancel();
		if (!animated) {
			view.setAlpha(1f);
			view.setVisibility(visibility);
		} else if (visible) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
			view.animate().alpha(1f).setDuration(FADE_TIME);
		} else {
			view.animate().alpha(0f).setDuration(FADE_TIME).withEndAction(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.GONE);
					view.setAlpha(1f);
				}
			});
		}
		return this;
	}

	/** Sets a TextView's text and shows the view only when the text isn't empty. */
	public ViewOperator setText(CharSequence text) {
		return setText(text, true);
	}

	/** Sets a TextView's text; with showIfText, the view is shown when there is text and hidden when there is none. */
	public ViewOperator setText(CharSequence text, boolean showIfText) {
		changed = false;
		if (!(view instanceof TextView)) return this;
		final TextView textView = (TextView) view;
		boolean textChanged = !TextUtils.equals(textView.getText(), text);
		if (textChanged) textView.setText(text);
		if (showIfText) setVisible(!TextUtils.isEmpty(text));
		changed |= textChanged;
		return this;
	}

	public ViewOperator colorText(int color) {
		changed = false;
		if (view instanceof TextView && ((TextView) view).getCurrentTextColor() != color) {
			((TextView) view).setTextColor(color);
			changed = true;
		}
		return this;
	}

	/** Tints an ImageView's image with the colour, keeping its shape. */
	public ViewOperator colorImage(int color) {
		changed = false;
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			changed = true;
		}
		return this;
	}

	private ViewOperator setPadding(int left, int top, int right, int bottom) {
		changed = false;
		if (view == null) return this;
		changed = left != view.getPaddingLeft() || top != view.getPaddingTop()
				|| right != view.getPaddingRight() || bottom != view.getPaddingBottom();
		if (changed) view.setPadding(left, top, right, bottom);
		return this;
	}

	public ViewOperator setPaddingLeft(int pixels) {
		return view == null ? setPadding(0, 0, 0, 0) : setPadding(pixels, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
	}

	public ViewOperator setPaddingTop(int pixels) {
		return view == null ? setPadding(0, 0, 0, 0) : setPadding(view.getPaddingLeft(), pixels, view.getPaddingRight(), view.getPaddingBottom());
	}

	public ViewOperator setPaddingRight(int pixels) {
		return view == null ? setPadding(0, 0, 0, 0) : setPadding(view.getPaddingLeft(), view.getPaddingTop(), pixels, view.getPaddingBottom());
	}

	public ViewOperator setPaddingBottom(int pixels) {
		return view == null ? setPadding(0, 0, 0, 0) : setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), pixels);
	}

	private ViewGroup.MarginLayoutParams margins() {
		if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		}
		return null;
	}

	/** @return The left margin, or 0 when the view has no margins. */
	public int getMarginLeft() {
		final ViewGroup.MarginLayoutParams lp = margins();
		return lp == null ? 0 : lp.leftMargin;
	}

	public int getMarginTop() {
		final ViewGroup.MarginLayoutParams lp = margins();
		return lp == null ? 0 : lp.topMargin;
	}

	public int getMarginRight() {
		final ViewGroup.MarginLayoutParams lp = margins();
		return lp == null ? 0 : lp.rightMargin;
	}

	public int getMarginBottom() {
		final ViewGroup.MarginLayoutParams lp = margins();
		return lp == null ? 0 : lp.bottomMargin;
	}

	/** Sets the margins (-1 keeps a side) and, when something changed and requestLayout is set, lays the view out again. */
	private ViewOperator setMargins(int left, int top, int right, int bottom, boolean requestLayout) {
		changed = false;
		final ViewGroup.MarginLayoutParams lp = margins();
		if (lp == null) return this;
		if (left >= 0 && lp.leftMargin != left) { lp.leftMargin = left; changed = true; }
		if (top >= 0 && lp.topMargin != top) { lp.topMargin = top; changed = true; }
		if (right >= 0 && lp.rightMargin != right) { lp.rightMargin = right; changed = true; }
		if (bottom >= 0 && lp.bottomMargin != bottom) { lp.bottomMargin = bottom; changed = true; }
		if (changed && requestLayout) view.requestLayout();
		return this;
	}

	public ViewOperator setMargin(int pixels) {
		return setMargin(pixels, true);
	}

	public ViewOperator setMargin(int pixels, boolean requestLayout) {
		return setMargins(pixels, pixels, pixels, pixels, requestLayout);
	}

	public ViewOperator setMarginLeft(int pixels) {
		return setMarginLeft(pixels, true);
	}

	public ViewOperator setMarginLeft(int pixels, boolean requestLayout) {
		return setMargins(pixels, -1, -1, -1, requestLayout);
	}

	public ViewOperator setMarginTop(int pixels) {
		return setMarginTop(pixels, true);
	}

	public ViewOperator setMarginTop(int pixels, boolean requestLayout) {
		return setMargins(-1, pixels, -1, -1, requestLayout);
	}

	public ViewOperator setMarginRight(int pixels) {
		return setMarginRight(pixels, true);
	}

	public ViewOperator setMarginRight(int pixels, boolean requestLayout) {
		return setMargins(-1, -1, pixels, -1, requestLayout);
	}

	public ViewOperator setMarginBottom(int pixels) {
		return setMarginBottom(pixels, true);
	}

	public ViewOperator setMarginBottom(int pixels, boolean requestLayout) {
		return setMargins(-1, -1, -1, pixels, requestLayout);
	}

	public ViewOperator setLayoutWidth(int width) {
		return setLayoutWidth(width, true);
	}

	/** Sets the layout width (pixels, or MATCH_PARENT / WRAP_CONTENT). */
	public ViewOperator setLayoutWidth(int width, boolean requestLayout) {
		changed = false;
		if (view == null || view.getLayoutParams() == null) return this;
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp.width != width) {
			lp.width = width;
			changed = true;
			if (requestLayout) view.requestLayout();
		}
		return this;
	}

	public ViewOperator setLayoutHeight(int height) {
		return setLayoutHeight(height, true);
	}

	public ViewOperator setLayoutHeight(int height, boolean requestLayout) {
		changed = false;
		if (view == null || view.getLayoutParams() == null) return this;
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			changed = true;
			if (requestLayout) view.requestLayout();
		}
		return this;
	}

	@Override
	public String toString() {
		return "ViewOperator(" + name + ")";
	}
}
