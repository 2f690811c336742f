/*
 * Speech-bubble container for a map marker whose arrow child is placed by hand. setOffscreenOffset
 * stores a horizontal shift and the arrow's side. The next onLayout applies them once and then
 * resets both, so the offset must be set again before each layout that needs it.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.util.Platform;

public class MapBubbleView extends FrameLayout {
	private int dx;
	private boolean arrowOnTop;

	public MapBubbleView(Context context) {
		super(context);
		init();
	}

	public MapBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.map_bubble, this);
		// Lets the arrow draw beyond the bubble's own bounds.
		setClipChildren(false);
	}

	public void setOffscreenOffset(int dx, boolean arrowOnTop) {
		this.dx = dx;
		this.arrowOnTop = arrowOnTop;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// All other children are pinned to the top-left corner at their measured size.
			if (child.getId() != R.id.bubble_arrow) {
				child.layout(
					0,
					0,
					child.getMeasuredWidth(),
					child.getMeasuredHeight());
			} else {
				// Centre plus offset, then clamped to a 10dp margin on each side. For example,
				// width 200, arrow 20 and dx 100 give 190, which is clamped to 170 when 10dp is
				// 10px.
				int x = ((right - left) - child.getMeasuredWidth()) / 2 + dx;
				int y = arrowOnTop ? 0 : (bottom - top) - child.getMeasuredHeight();
				int horizontalMargin = Platform.pxFromDp(10, getContext());
				x = Math.max(x, horizontalMargin);
				x = Math.min(x, (right - left) - child.getMeasuredWidth() - horizontalMargin);
				child.layout(
					x,
					y,
					x + child.getMeasuredWidth(),
					y + child.getMeasuredHeight());
				// Flip the arrow vertically when it points upwards
				Matrix matrix = new Matrix();
				if (arrowOnTop) {
				    // Mirroring about the x axis and then shifting down by the arrow height keeps
				    // the flipped image inside the view.
				    matrix.postScale(1.0f, -1.0f);
				    matrix.postTranslate(0.0f, (float) child.getMeasuredHeight());
				}
				((ImageView) child).setImageMatrix(matrix);
				// Reset so that a later layout without a new setOffscreenOffset centres the arrow
				// at the bottom.
				dx = 0;
				arrowOnTop = false;
			}
		}
	}
}
