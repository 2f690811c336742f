/*
 * Positions each child either at the top-left padding corner offset by its margins, or relative to
 * a point on another child named by resource id in its layout params. onMeasure computes every
 * child's rectangle in child order, caches it in a weak map keyed by child, and sizes the group to
 * cover the rectangles; onLayout then applies the cached rectangles as they are. An anchored
 * child's host must come earlier in child order, and the host's left and top are read from its
 * last applied layout rather than from the rectangle computed in the same pass. LayoutParams carry
 * the host id, both anchor points and a padding flag, read from XML attributes.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.brisalio.util.ViewUtils;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AnchorLayout extends ViewGroup {
	public AnchorLayout(Context context) {
		this(context, null);
	}

	public AnchorLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnchorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Accepting only this class's params keeps the casts in onMeasure valid; other params are
	 * converted by the generateLayoutParams overloads.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Margin params keep their margins; plain params get zero margins, no host and CENTER for both
	 * anchor points.
	 */
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof MarginLayoutParams) {
			return new LayoutParams((MarginLayoutParams) p);
		}
		return new LayoutParams(p);
	}

	/**
	 * Weak keys let the entry of a child that is no longer referenced drop out without explicit
	 * cleanup.
	 */
	private Map<View, Rect> layoutRectByChild = new WeakHashMap<View, Rect>();
	/**
	 * Children already handled in the current measuring loop, in order; it is empty between passes
	 * and lets an anchored child check that its host came first.
	 */
	private List<View> measuredViews = Lists.newLinkedList();
	/**
	 * Set when any child's rect reported a change during measuring. onLayout lays out the children
	 * on every pass and clears it.
	 */
	private boolean needLayout;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure the children, and gather layout information from their anchor hosts
		assert measuredViews.isEmpty();
		int measuredWidth = 0;
		int measuredHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();
			// A child measured for the first time gets a fresh rect; later passes overwrite the
			// same instance.
			Rect childRect = layoutRectByChild.get(child);
			if(childRect == null) {
				layoutRectByChild.put(child, childRect = new Rect());
			}
			if(lp.alignAnchorHost == 0) {
				// Not anchored; relative to this view
				final int childLeft = getPaddingLeft() + lp.leftMargin;
				final int childTop = getPaddingTop() + lp.topMargin;
				needLayout |= ViewUtils.updateRect(childRect, childLeft, childTop,
						childLeft + childWidth, childTop + childHeight);
				ViewUtils.printIfDebugTag(this, "child %d (%dx%d): unanchored at %s", i, childWidth, childHeight, childRect);
			} else {
				// Anchored to another child view
				final View other = findViewById(lp.alignAnchorHost);
				// indexOf gives -1 when the host is not among the children measured so far, which
				// the assert catches only when assertions are enabled.
				final int iOther = measuredViews.indexOf(other);
				assert iOther >= 0 : "View depends on another view that doesn't come before it.";
				int anchorToX = other.getLeft();
				int anchorToY = other.getTop();
				int otherWidth = other.getMeasuredWidth();
				int otherHeight = other.getMeasuredHeight();
				// With the flag set the host's box shrinks to its content area, so anchor points
				// land inside its padding.
				if(lp.alignIncludePadding) {
					anchorToX += other.getPaddingLeft();
					anchorToY += other.getPaddingTop();
					otherWidth -= other.getPaddingLeft() + other.getPaddingRight();
					otherHeight -= other.getPaddingTop() + other.getPaddingBottom();
				}
				// Example: host top 10 and height 40 give an anchor y of 10 for north, 50 for
				// south and 30 otherwise.
				if(lp.alignAnchorToPoint.anchorsToNorth()) {
					// Do nothing
				} else if(lp.alignAnchorToPoint.anchorsToSouth()) {
					anchorToY += otherHeight;
				} else {
					anchorToY += otherHeight / 2;
				}

				// Same choice on the horizontal axis: left edge, right edge or middle of the host.
				if(lp.alignAnchorToPoint.anchorsToWest()) {
					// Do nothing
				} else if(lp.alignAnchorToPoint.anchorsToEast()) {
					anchorToX += otherWidth;
				} else {
					anchorToX += otherWidth / 2;
				}

				// At this point, anchorToX and anchorToY have the coordinates of a "snapping point" on the view we're anchoring to.
				// Now we center the widget around this point by default. Then, we adjust so our anchorWithPoint is actually near
				// this anchorToPoint, by moving the widget in the same direction the anchorWithPoint is facing.
				int childLeft = anchorToX - childWidth / 2 + (lp.leftMargin - lp.rightMargin);
				// Centring shifts the child by the difference of its opposing margins. Example:
				// anchor x 100, width 30, left margin 4 and right margin 0 give a left of 100 - 15
				// + 4 = 89.
				int childTop = anchorToY - childHeight / 2 + (lp.topMargin - lp.bottomMargin);

				// A north-facing child hangs below the point with its top there plus the top
				// margin; a south-facing one sits above it. Example: anchor y 50, height 20 and
				// bottom margin 2 give a top of 28.
				if(lp.alignAnchorWithPoint.anchorsToNorth()) {
					childTop = anchorToY + lp.topMargin;
				} else if(lp.alignAnchorWithPoint.anchorsToSouth()) {
					childTop = anchorToY - childHeight - lp.bottomMargin;
				}

				// West-facing children start right of the point and east-facing ones end left of
				// it, mirroring the vertical case.
				if(lp.alignAnchorWithPoint.anchorsToWest()) {
					childLeft = anchorToX + lp.leftMargin;
				} else if(lp.alignAnchorWithPoint.anchorsToEast()) {
					childLeft = anchorToX - childWidth - lp.rightMargin;
				}

				needLayout |= ViewUtils.updateRect(childRect, childLeft, childTop,
						childLeft + childWidth, childTop + childHeight);

				ViewUtils.printIfDebugTag(this, "child %d (%dx%d): anchored to %d at %s", i, childWidth, childHeight, iOther, childRect);
			}
			// Only the far right and bottom edges grow the size, so a child placed at negative
			// coordinates does not enlarge the group.
			measuredWidth = Math.max(measuredWidth, childRect.right);
			measuredHeight = Math.max(measuredHeight, childRect.bottom);
			measuredViews.add(child);
		}
		// Clearing here leaves the list empty for the assert at the start of the next pass.
		measuredViews.clear();

		// Padding is added after taking the minimum size into account. Child rects already include
		// the left and top padding, so it is taken off first.
		measuredWidth = Math.max(measuredWidth - getPaddingLeft(), getSuggestedMinimumWidth()) + getPaddingLeft() + getPaddingRight();
		// Example: rects reaching bottom 120, top padding 10, bottom padding 5 and a minimum
		// height of 50 give max(110, 50) + 15 = 125.
		measuredHeight = Math.max(measuredHeight - getPaddingTop(), getSuggestedMinimumHeight()) + getPaddingTop() + getPaddingBottom();

		// resolveSize lets an EXACTLY spec override the content size and caps it at an AT_MOST
		// bound.
		setMeasuredDimension(
				resolveSize(measuredWidth, widthMeasureSpec),
				resolveSize(measuredHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rects were fixed in onMeasure, so l, t, r and b are not used; a child with no cached
		// rect is not laid out.
		needLayout = false;
		// Layout children according to the rectangles we calculated, relative to this view
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			final Rect childRect = layoutRectByChild.get(child);
			if(child != null && childRect != null) {
				child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
			}
		}
	}

	/**
	 * A host id of 0 means unanchored; with both points left at CENTER an anchored child is
	 * centred on its host's centre.
	 */
	public static class LayoutParams extends MarginLayoutParams {
		private int alignAnchorHost = 0;
		private Anchor alignAnchorWithPoint = Anchor.CENTER;
		private Anchor alignAnchorToPoint = Anchor.CENTER;
		private boolean alignIncludePadding = false;

		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Only attributes present in the XML are visited, so absent ones keep the field
			// defaults; enum attributes are read as ordinals into Anchor.values(), so their values
			// must follow the declaration order CENTER, N, NE through NW.
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnchorLayout_Layout);
			final int N = a.getIndexCount();
			for (int i = 0; i < N; i++) {
				final int attr = a.getIndex(i);
				if (attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorTo) {
					alignAnchorHost = a.getResourceId(attr, 0);
				} else if (attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorWithPoint) {
					alignAnchorWithPoint = Anchor.values()[a.getInt(attr, Anchor.CENTER.ordinal())];
				} else if (attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorToPoint) {
					alignAnchorToPoint = Anchor.values()[a.getInt(attr, Anchor.CENTER.ordinal())];
				}
			}
			// recycle hands the TypedArray back to the shared pool; it must not be read
			// afterwards.
			a.recycle();
		}

		public LayoutParams(ViewGroup.LayoutParams lp) {
			super(lp);
		}

		public LayoutParams(MarginLayoutParams lp) {
			super(lp);
		}

		public int getAlignAnchorHost() {
			return alignAnchorHost;
		}

		public void setAlignAnchorHost(int alignAnchorHost) {
			this.alignAnchorHost = alignAnchorHost;
		}

		public Anchor getAlignAnchorWithPoint() {
			return alignAnchorWithPoint;
		}

		public void setAlignAnchorWithPoint(Anchor alignAnchorWithPoint) {
			this.alignAnchorWithPoint = alignAnchorWithPoint;
		}

		public Anchor getAlignAnchorToPoint() {
			return alignAnchorToPoint;
		}

		public void setAlignAnchorToPoint(Anchor alignAnchorToPoint) {
			this.alignAnchorToPoint = alignAnchorToPoint;
		}

		public boolean isAlignIncludePadding() {
			return alignIncludePadding;
		}

		public void setAlignIncludePadding(boolean alignIncludePadding) {
			this.alignIncludePadding = alignIncludePadding;
		}
	}
}
