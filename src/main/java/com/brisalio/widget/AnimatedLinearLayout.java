/*
 * Extends a linear layout so that layout changes slide into place: each pass compares children's
 * new positions with those saved from the previous pass and starts translate animations from the
 * old position to the new one. Children marked through animateRemove or animateHide keep their
 * slot for one animated pass and slide out while later siblings close the gap, and their callback
 * runs when the animation ends. shouldAnimate arms the next pass and passes the request up to the
 * nearest animated ancestor or scroll view. The offset a child ends at is kept in its LayoutParams
 * for ancestors and autoscroll, and a custom drawing order with per-child clip lines keeps sliding
 * children drawn behind the right siblings.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.brisalio.util.Animations;
import com.brisalio.util.ViewUtils;

import java.util.HashMap;

public class AnimatedLinearLayout extends LinearLayout implements TristanScrollView.IAnimatedView {
  /**
   * onRemove is the callback still to run, dxTo and dyTo the offset the child's translate ends at,
   * clipX and clipY the top-left of the clip used when drawing it, and animation an extra one-shot
   * animation merged into the next translate.
   */
  public static class LayoutParams extends LinearLayout.LayoutParams {
    public ViewUtils.WeakRunnable<View> onRemove = null;
    public int dxTo = 0;
    public int dyTo = 0;
    public int clipX = 0;
    public int clipY = 0;
    public Animation animation = null;

    public LayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);
    }

    public LayoutParams(int width, int height, float weight) {
      super(width, height, weight);
    }

    public LayoutParams(int width, int height) {
      super(width, height);
    }

    public LayoutParams(ViewGroup.LayoutParams lp) {
      super(lp);
    }

    /**
     * Weight and gravity are copied by hand because the margin constructor alone drops them.
     */
    public LayoutParams(LinearLayout.LayoutParams lp) {
      super((ViewGroup.MarginLayoutParams)lp);
      weight = lp.weight;
      gravity = lp.gravity;
    }

    public LayoutParams(ViewGroup.MarginLayoutParams lp) {
      super(lp);
    }
  }

  public AnimatedLinearLayout(Context context) {
    super(context);
    init();
  }

  public AnimatedLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Hiding keeps the child and its slot, so the view can be shown again later.
   */
  private static final ViewUtils.WeakRunnable<View> hideViewTask = new ViewUtils.WeakRunnable<View>() {
    @Override
    public void run(View view) {
      view.setVisibility(GONE);
    }
  };
  private final ViewUtils.WeakRunnable<View> removeViewTask = new ViewUtils.WeakRunnable<View>() {
    @Override
    public void run(View view) {
      removeView(view);
    }
  };

  public void animateRemove(View v) {
    animateRemove(v, removeViewTask);
  }

  public void animateHide(View v) {
    animateRemove(v, hideViewTask);
  }

  /**
   * Only marks the child; the slide-out and the task happen in the next onLayout. shouldAnimate
   * runs before the callback is set, so this new callback is not flushed by it.
   */
  public void animateRemove(View v, ViewUtils.WeakRunnable<View> task) {
    shouldAnimate();
    LayoutParams lp = (LayoutParams)v.getLayoutParams();
    lp.onRemove = task;
    requestLayout();
  }

  /**
   * The animation is merged with the next translate and then cleared; it runs even if the child
   * does not move, because a set animation alone starts one.
   */
  public void animateChild(View v, Animation animation) {
    LayoutParams lp = (LayoutParams)v.getLayoutParams();
    lp.animation = animation;
    shouldAnimate();
    requestLayout();
  }

  /**
   * Indicate that the next layout pass should render an animation into place
   */
  public void shouldAnimate() {
    // When not yet armed, removals left pending by an earlier pass are finished at once and
    // running animations are dropped, so the new pass starts from settled positions.
    if(!animate) {
      for(int ichild = 0; ichild < getChildCount(); ichild++) {
        View child = getChildAt(ichild);
        LayoutParams lp = (LayoutParams)child.getLayoutParams();
        if(lp.onRemove != null) {
          lp.onRemove.run(child);
          lp.onRemove = null;
        }
        child.setAnimation(null);
      }
    }
    animate = true;
    // Only the nearest animated ancestor is armed, and it continues upward itself; a scroll view
    // ancestor is instead passed the animation duration through anchorNextLayout.
    for(ViewParent parent = this.getParent(); parent != null; parent = parent.getParent()) {
      if(parent instanceof AnimatedLinearLayout) {
        ((AnimatedLinearLayout)parent).shouldAnimate();
        break;
      } else if(parent instanceof TristanScrollView) {
        ((TristanScrollView)parent).anchorNextLayout(getDuration());
        break;
      }
    }
  }

  /**
   * Flag determining whether a layout pass has noticed changes and wants to animate them.
   */
  protected boolean animate = false;
  /**
   * Each child's rect from the previous pass, offset to where its animation lands; it is the start
   * point of the next animated pass and the pre-layout answer for autoscroll. Departing children
   * are not recorded.
   */
  private HashMap<View, Rect> view_to_location = new HashMap<View, Rect>();
  /**
   * Maps drawing position to child index: gone, entering and non-animated children fill it from
   * the front and are drawn first, moving children fill it from the back and are drawn last.
   */
  private int[] drawing_order = null;

  public static final int K_DEFAULT_ANIMATION_DURATION = 200;

  protected void init() {
    setChildrenDrawingOrderEnabled(true);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return (p instanceof LayoutParams);
  }

  @Override
  protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    return new LayoutParams(super.generateLayoutParams(p));
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected int getChildDrawingOrder(int childCount, int i) {
    // Falls back to natural order when the array is smaller than the child count, such as after
    // children were added since the last layout.
    return drawing_order != null && drawing_order.length >= childCount ? drawing_order[i] : i;
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    LayoutParams lp = (LayoutParams)child.getLayoutParams();
    // The clip is in this layout's coordinates and hides anything above or left of the clip line,
    // so an entering or departing child is not drawn over the siblings before it.
    if(lp.clipX > 0 || lp.clipY > 0) {
      int restoreTo = canvas.save();
      canvas.clipRect(lp.clipX, lp.clipY, getWidth(), getHeight());
      boolean result = super.drawChild(canvas, child, drawingTime);
      canvas.restoreToCount(restoreTo);
      return result;
    } else {
      return super.drawChild(canvas, child, drawingTime);
    }
  }

  protected int getDuration() {
    return K_DEFAULT_ANIMATION_DURATION;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Reset before super.onLayout because nested animated layouts laid out during it may write the
    // displacement they are closing into these params.
    for(int ichild = 0; ichild < getChildCount(); ichild++) {
      View child = getChildAt(ichild);
      LayoutParams lp = (LayoutParams)child.getLayoutParams();
      lp.dxTo = 0;
      lp.dyTo = 0;
    }
    super.onLayout(changed, l, t, r, b);
    // Even without a request, the pass animates when any visible child reports a nested
    // displacement.
    boolean shouldAnimate = animate;
    if(!shouldAnimate) {
      for(int ichild = 0; ichild < getChildCount(); ichild++) {
        View v = getChildAt(ichild);
        if(v.getVisibility() == GONE) {
          continue;
        }

        LayoutParams lp = (LayoutParams)v.getLayoutParams();
        if(lp.dxTo != 0 || lp.dyTo != 0) {
          shouldAnimate = true;
          break;
        }
      }
    }
    HashMap<View, Rect> view_to_new_location = new HashMap<View, Rect>();
    if(drawing_order == null || drawing_order.length < getChildCount()) {
      drawing_order = new int[getChildCount()];
    }
    // Interleaves the removing elements with the ones that need to visibly move.
    int iorderBack = 0;
    int iorderFront = getChildCount() - 1;

    // First element at the very ends.
    int xEntry = 0, yEntry = 0;
    // xEntry and yEntry hold the far edge of the last child that had a previous position, where
    // new children slide in from; dxTo and dyTo add up the space freed by departing children,
    // which every later child slides by.
    int dxTo = 0, dyTo = 0;

    for(int ichild = 0; ichild < getChildCount(); ichild++) {
      final View v = getChildAt(ichild);
      LayoutParams lp = (LayoutParams)v.getLayoutParams();
      // Gone children take no space, so any pending removal runs at once with no animation.
      if(v.getVisibility() == GONE) {
        drawing_order[iorderBack++] = ichild;
        if(lp.onRemove != null) {
          lp.onRemove.run(v);
          lp.onRemove = null;
        }
        continue;
      }
      if(shouldAnimate) {
        Rect rect = view_to_location.get(v);
        int dx = 0, dy = 0;
        // Example: a child previously at left 0 and now at left 40 gets dx = -40, so it starts on
        // its old spot and ends at 0 plus the accumulated offset.
        if(rect != null) {
          // Animate straight to new layout position
          dx = rect.left - v.getLeft();
          dy = rect.top - v.getTop();
          xEntry = rect.right;
          yEntry = rect.bottom;
          drawing_order[iorderFront--] = ichild;
        } else {
          // Animate new element in
          dx = getOrientation() == VERTICAL ? 0 : xEntry - v.getRight();
          // A new child starts with its far edge at the previous child's far edge, so it seems to
          // emerge from behind it. Example: vertically, yEntry 100 and a new bottom of 160 give dy
          // = -60.
          dy = getOrientation() == VERTICAL ? yEntry - v.getBottom() : 0;

          lp.clipX = getOrientation() == VERTICAL ? 0 : xEntry + dxTo;
          lp.clipY = getOrientation() == VERTICAL ? yEntry + dyTo : 0;
          drawing_order[iorderBack++] = ichild;
        }
        if(lp.onRemove != null) {
          // A departing child is clipped at the start of its own slot, including its margin, so it
          // disappears as it slides back over the siblings before it.
          lp.clipX = getOrientation() == VERTICAL ? 0 : v.getLeft() - lp.leftMargin + dxTo;
          lp.clipY = getOrientation() == VERTICAL ? v.getTop() - lp.topMargin + dyTo : 0;
          int w = getOrientation() == VERTICAL ? 0 : v.getWidth() + lp.leftMargin + lp.rightMargin;
          int h = getOrientation() == VERTICAL ? v.getHeight() + lp.topMargin + lp.bottomMargin : 0;

          // Animate removed elements out
          dxTo -= w;
          // Subtracting its full size with margins moves the departing child and every later child
          // back by that amount. Example: vertically, height 30 with margins of 5 and 5 moves
          // later children up by 40.
          dyTo -= h;
        }
        if(rect != null && lp.onRemove == null) {
          // Allow drawing over previous siblings (to the edges) in case they're moving this way
          lp.clipX = 0;
          lp.clipY = 0;
        }
        // Nothing is started for a child that stays put with no removal or extra animation
        // pending.
        if(dx != 0 || dy != 0 || dxTo != 0 || dyTo != 0 || lp.animation != null || lp.onRemove != null) {
          Animation animation = new TranslateAnimation(dx, dxTo, dy, dyTo);
          animation.setDuration(getDuration());
          if(lp.animation != null) {
            // AnimationSet(false) keeps each animation's own interpolator, and setting the
            // duration on the set applies it to both.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(animation);
            animationSet.addAnimation(lp.animation);
            animationSet.setDuration(getDuration());
            animation = animationSet;
            lp.animation = null;
          }
          Animations.AnimationBuilder builder = Animations.serial(animation);
          if(lp.onRemove != null) {
            builder.afterwards(new Animations.AnimationEvent() {
              @Override
              public void fired(Animation animation, final View child) {
                // The callback is checked when the animation ends and again after posting, so one
                // already run or replaced by shouldAnimate or a later pass is not run a second
                // time.
                if(lp.onRemove != null) {
                  final ViewUtils.WeakRunnable<View> onRemove = lp.onRemove;
                  ViewUtils.postOrCleanup(child, new Runnable() {
                    @Override
                    public void run() {
                      LayoutParams lpView = (LayoutParams)child.getLayoutParams();
                      if(lpView.onRemove == onRemove) {
                        onRemove.run(child);
                      }
                      lpView.onRemove = null;
                    }
                  });
                }
              }
            });
          }
          builder.start(v);
        }
      } else {
        drawing_order[iorderBack++] = ichild;
      }
      // The stored rect is the layout position plus the offset the translate ends at, which is
      // where the child appears once it finishes.
      if(lp.onRemove == null) {
        view_to_new_location.put(v, new Rect(v.getLeft() + dxTo, v.getTop() + dyTo, v.getRight() + dxTo, v.getBottom() + dyTo));
      }
      // Folds a nested displacement into the running total so later siblings follow it, and leaves
      // in lp.dxTo the offset this child ends at. Example: running dyTo -40 and a nested report of
      // 10 make dyTo -30 and lp.dyTo -40.
      dxTo += lp.dxTo;
      dyTo += lp.dyTo;
      lp.dxTo = dxTo - lp.dxTo;
      lp.dyTo = dyTo - lp.dyTo;
    }
    if(dxTo != 0 || dyTo != 0) {
      // Trigger correction for displacements on screen of the current view
      for(View parent = this; parent != null; parent = (View)parent.getParent()) {
        ViewParent grandparent = parent.getParent();
        if(!(grandparent instanceof View)) {
          break;
        }
        // Each ancestor that sits in an animated layout gets this layout's total offset, and
        // setLayoutParams requests a layout so that ancestor's siblings shift too.
        if(parent.getParent() instanceof AnimatedLinearLayout) {
          LayoutParams lp = (LayoutParams)parent.getLayoutParams();
          lp.dxTo = dxTo;
          lp.dyTo = dyTo;
          parent.setLayoutParams(lp);
        }
      }
    }
    // Disarm and keep this pass's positions as the starting points for the next one.
    animate = false;
    view_to_location = view_to_new_location;
  }

  /**
   * Before layout the previous pass's rect is returned; after it, departing or non-visible
   * children give null and others give their final rect, with the leading edge moved in to the
   * clip line when that lies further in.
   */
  @Override
  public Rect getChildRectForAutoscroll(View child, boolean preLayout) {
    LayoutParams lp = (LayoutParams)child.getLayoutParams();
    if(preLayout) {
      return view_to_location.get(child);
    } else if(lp.onRemove != null || child.getVisibility() != VISIBLE) {
      return null;
    } else {
      return new Rect(Math.max(lp.clipX, lp.dxTo + child.getLeft()), Math.max(lp.clipY, lp.dyTo + child.getTop()), child.getRight() + lp.dxTo, child.getBottom() + lp.dyTo);
    }
  }
}
