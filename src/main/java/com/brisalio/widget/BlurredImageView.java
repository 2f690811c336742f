/*
 * Overlays a blurred snapshot of its first child and fades that overlay in or out. animateBlur
 * creates the overlay through rebuildBlurCache when needed, which sets a flag and requests layout;
 * onLayout then runs buildBlurCache, which draws child 0 at quarter scale and blurs it with
 * RenderScript in passes. pctBlurred holds the overlay's current target alpha, so each fade starts
 * where the last one ended, and clearBlurCache removes the overlay and resets it to 0.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.component.AnimationListenerBase;

public class BlurredImageView extends FrameLayout {
	private ImageView blurredImageView = null;
	private float pctBlurred = 0f;
	private boolean rebuildCache = false;
	private int maxBlur = 25;

	public BlurredImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BlurredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlurredImageView(Context context) {
		super(context);
	}

	public void setMaxBlur(int maxBlur) {
		this.maxBlur = maxBlur;
	}

	public void animateBlur(float pctTo, long ms) {
		float pctToClamped = Math.min(Math.max(pctTo, 0f), 1f);
		// With a target of 0 and no overlay yet, there is nothing to fade out, so no overlay is
		// created.
		if (pctToClamped != 0 || blurredImageView != null) {
			if (pctToClamped != pctBlurred) {
				if (blurredImageView == null) {
					rebuildBlurCache();
				}

				AlphaAnimation a = new AlphaAnimation(pctBlurred, pctToClamped);
				
				// Without fill-after, the view snaps back to full alpha when the animation ends,
				// which only matches the target when it is 1.
				if (pctToClamped < 1) {
					a.setFillEnabled(true);
					a.setFillAfter(true);
				}
				
				a.setDuration(ms);

				// Fading to 0 hides the overlay once the animation ends.
				if (pctToClamped == 0) {
					a.setAnimationListener(new AnimationListenerBase(null) {
						@Override
						public void onAnimationEnd(Animation animation) {
							super.onAnimationEnd(animation);
							if (blurredImageView != null) {
								blurredImageView.setVisibility(GONE);
							}
						}
					});
				} else {
					blurredImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					blurredImageView.setAnimation(null);
					blurredImageView.setVisibility(VISIBLE);
				}
				blurredImageView.startAnimation(a);
				pctBlurred = pctToClamped;
			}
		}
	}

	public void rebuildBlurCache() {
		if (blurredImageView == null) {
			blurredImageView = new ImageView(getContext());
			addView(blurredImageView, -1, -1);
		}

		rebuildCache = true;
		requestLayout();
	}

	protected void buildBlurCache() {
		// The overlay is added after the existing children, so child 0 is the content to blur and
		// a second child must exist.
		if (blurredImageView != null && getChildCount() >= 2) {
			View v = getChildAt(0);
			// A quarter-size copy, e.g. an 800x600 child gives a 200x150 bitmap, which keeps the
			// blur passes cheap.
			Bitmap b = Bitmap.createBitmap(v.getWidth() / 4, v.getHeight() / 4, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(.25f, .25f);
			c.setMatrix(scaleMatrix);
			v.draw(c);
			
			// Blur in passes of at most 25, the largest radius the blur script accepts
			int blurRemaining = maxBlur;
			// A maxBlur of 60 runs passes of radius 25, 25 and 10.
			while (blurRemaining > 0) {
				blurImage(getContext(), Math.min(blurRemaining, 25), b);
				blurRemaining -= 25;
			}
			blurredImageView.setImageBitmap(b);
		}
	}

	public void clearBlurCache() {
		if (blurredImageView != null) {
			blurredImageView.setImageBitmap(null);
			removeView(blurredImageView);
			blurredImageView = null;
		}
		pctBlurred = 0f;
	}

	public static Bitmap createBlurredImage(Context context, Bitmap b) {
		// The scaled copy is blurred and returned; the caller's bitmap is not written to.
		b = Bitmap.createScaledBitmap(b, b.getWidth() / 3, b.getHeight() / 3, true);
		blurImage(context, 25, b);
		return b;
	}

	public static void blurImage(Context context, int radius, Bitmap b) {
		RenderScript rs = null;
		try {
			rs = RenderScript.create(context);
			Allocation intAlloc = Allocation.createFromBitmap(rs, b, Allocation.MipmapControl.MIPMAP_FULL,
					Allocation.USAGE_SCRIPT);
			Allocation outAlloc = Allocation.createTyped(rs, intAlloc.getType());
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setInput(intAlloc);
			script.setRadius(radius);
			script.forEach(outAlloc);
			outAlloc.copyTo(b);
			script.destroy();
			outAlloc.destroy();
			intAlloc.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Failures are only logged; since copyTo runs last, b keeps its old pixels if an
			// earlier step throws.
			if (rs != null) {
				rs.destroy();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The cache is built during layout so child 0 already has its size; the flag is cleared so
		// later layouts skip the rebuild.
		if (rebuildCache) {
			buildBlurCache();
			rebuildCache = false;
		}
	}
}
