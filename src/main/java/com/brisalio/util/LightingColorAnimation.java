/*
 * Each step blends both colour pairs by the elapsed fraction, builds the filter from them, applies
 * it to the host and redraws the host.
 */
package com.brisalio.util;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * Fades a LightingColorFilter on the host (an ImageView's image, else the view's background)
 * from one multiply/add colour pair to another, channel by channel. Ending at white/black (no
 * change) removes the filter.
 */
public class LightingColorAnimation extends AbstractHostAnimation<View> {
	private final int fromMul, toMul, fromAdd, toAdd;

	public LightingColorAnimation(int fromMul, int toMul, int fromAdd, int toAdd) {
		this.fromMul = fromMul;
		this.toMul = toMul;
		this.fromAdd = fromAdd;
		this.toAdd = toAdd;
	}

	/**
	 * Interpolates each ARGB channel linearly and rounds it, e.g. from 0xFF000000 to 0xFFFFFFFF at
	 * f=0.5 each colour channel gives 127.5, rounded to 128, so 0xFF808080.
	 */
	private static int blend(int from, int to, float f) {
		return Color.argb(
				Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f),
				Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
				Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
				Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
	}

	@Override
	protected void performAnimationStep(View host, float elapsedPercentage, float elapsedSeconds, Transformation t) {
		final int mul = blend(fromMul, toMul, elapsedPercentage);
		final int add = blend(fromAdd, toAdd, elapsedPercentage);
		// A multiply of white and an add of black leave colours unchanged, so the filter is
		// cleared; the alpha of both colours is ignored in this test.
		final ColorFilter filter = ((mul | 0xFF000000) == Color.WHITE && (add & 0x00FFFFFF) == 0)
				? null : new LightingColorFilter(mul, add);
		if (host instanceof ImageView) {
			((ImageView) host).setColorFilter(filter);
		} else {
			final Drawable background = host.getBackground();
			// A view with no background gets no filter, but it is still invalidated.
			if (background != null) background.setColorFilter(filter);
		}
		host.invalidate();
	}
}
