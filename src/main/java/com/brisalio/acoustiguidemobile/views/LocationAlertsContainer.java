package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.util.Platform;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.PanSwipeView;

/**
 * A view which holds on-screen alerts. Alerts can slide in or out horizontally or vertically.
 * This class is responsible for maintaining the graphics and position of the subviews. Child
 * views (i.e. alerts) are responsible for button handling.
 */
public class LocationAlertsContainer extends PanSwipeView {
  /**
   * Drag offset in px along direction. onDrag keeps it at or below 0, and a dismissing fling
   * lowers it further. 0 means no drag.
   */
  private int delta = 0;
  /**
   * True while the first alert animates. It turns off clipping in drawChild and makes onMeasure
   * add room.
   */
  private boolean animating;
  /**
   * Locked by distance on the first scroll of a drag, and reset when delta is 0.
   */
  private int direction = DIRECTION_UNKNOWN;
  
  public static final int DIRECTION_UNKNOWN = 0,
                          DIRECTION_HORIZONTAL = 1,
                          DIRECTION_VERTICAL = 2;
  
  public LocationAlertsContainer(Context context) {
    super(context);
    init();
  }
  
  public LocationAlertsContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  /**
   * Any initialization that needs to happen in the constructor goes here.
   */
  protected void init() {
    // Without this, getChildDrawingOrder is not consulted.
    setChildrenDrawingOrderEnabled(true);
  }

  @Override
  protected int getChildDrawingOrder(int childCount, int i) {
    // Since we're drawing a sliding stack, this reverses child order so the
    // first alert is drawn on top of the following ones.
    return childCount - 1 - i;
  }
  
  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    // At rest, the second alert is not drawn under the first alert's rectangle, except a 2dp strip
    // along its right and bottom edges. During an animation the first alert is drawn away from its
    // layout bounds, so no clip is applied.
    if(!animating && getChildCount() > 1 && child == getChildAt(1)) {
      // Clip out the first child from the second child
      int count = canvas.save();
      View firstChild = getChildAt(0);
      int pressOffset = Platform.pxFromDp(2.0F, getContext());
      canvas.clipRect(firstChild.getLeft(), firstChild.getTop(), firstChild.getRight() - pressOffset, firstChild.getBottom() - pressOffset, Region.Op.DIFFERENCE);
      boolean result = super.drawChild(canvas, child, drawingTime);
      canvas.restoreToCount(count);
      return result;
    } else {
      return super.drawChild(canvas, child, drawingTime);
    }
  }
   
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width, height, totalHeight;
    
    width = 0;
    height = 0;
    totalHeight = 0;
    // Each alert behind the first steps out by this 5dp.
    int pressOffset = Platform.pxFromDp(5.0F, getContext());
    
    // Iterate over each child and change the width & height of each one
    for(int i=0; i<getChildCount(); ++i) {
      View child = getChildAt(i);
      
      // Set the width based on whether or not the direction is horizontal or vertical
      if(i == 0) {
        // measure(0,0) is UNSPECIFIED, giving natural size. Dragging grows the width (horizontal)
        // or total height (vertical) by -delta.
        child.measure(0,0);
        height = child.getMeasuredHeight();
        width = child.getMeasuredWidth() - (direction == DIRECTION_HORIZONTAL ? delta : 0);
        totalHeight = child.getMeasuredHeight() - (direction == DIRECTION_HORIZONTAL ? 0 : delta);
      } else if(i == 1) {
        child.measure(0,0);
        // The second alert grows from 2p short to full height as the first is dragged. Example:
        // height 200, p 10, width 300: dimension 290, and delta -145 gives ratio 0.5 and height
        // 190.
        int measuredHeight = child.getMeasuredHeight() - 2 * pressOffset,
            dimension = (direction == DIRECTION_HORIZONTAL ? child.getMeasuredWidth() : child.getMeasuredHeight()) - pressOffset,
            heightDelta = (int) (measuredHeight + (child.getMeasuredHeight() - measuredHeight) * (-delta < dimension ? -delta / (float) dimension : 1));
        height = heightDelta;
        child.measure(0, MeasureSpec.makeMeasureSpec(heightDelta, MeasureSpec.EXACTLY));
        width += pressOffset;
      } else {
        // Each further alert is 2p shorter and adds p of width.
        height -= 2 * pressOffset;
        child.measure(0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        width += pressOffset;
      }
    }
    
    // If we're animating we need to expand the height to hold what's about to be displayed
    if(animating && getChildCount() > 0)
      totalHeight += getChildAt(0).getMeasuredHeight();
    
    // Height follows the first alert only, and width is capped by the parent.
    setMeasuredDimension(Math.min(width, MeasureSpec.getSize(widthMeasureSpec)), totalHeight);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The position information we need
    int parentWidth = r - l, 
        parentHeight = b - t, 
        x = 0, 
        y = 0;
    int pressOffset = Platform.pxFromDp(5.0F, getContext());
    for(int i=0;i<getChildCount();++i) {
      View child = getChildAt(i);
      
      // Calculate the position of each sibling.
      if(i == 0) {
        // Right-aligned, leaving (n-1)*p for alerts peeking behind, and bottom-aligned. A negative
        // delta moves it left or up.
        x = parentWidth - child.getMeasuredWidth() - (getChildCount()-1) * pressOffset + (direction == DIRECTION_HORIZONTAL ? delta : 0);
        y = parentHeight - child.getMeasuredHeight() + (direction == DIRECTION_HORIZONTAL ? 0 : delta);
      } else if(i == 1) {
        int dimension = (direction == DIRECTION_HORIZONTAL ? child.getMeasuredWidth() : child.getMeasuredHeight()) - pressOffset;
        float deltaRatio = -delta < dimension ? -delta / (float) dimension : 1;
        // At ratio 0 the second alert sits p right of and p above its final spot. At ratio 1 it
        // has moved left by p and down to the bottom edge.
        x = (int) ((parentWidth - child.getMeasuredWidth() - (getChildCount()-1)*pressOffset + pressOffset) - (pressOffset * deltaRatio));
        y = (int) (parentHeight - child.getMeasuredHeight() - (pressOffset - (pressOffset * deltaRatio)));
      } else if (i == 2) {
        // x and y carry over from the previous child. The third alert starts after the second's
        // width less 2dp, and later ones step p right and down.
        x += getChildAt(1).getMeasuredWidth() - Platform.pxFromDp(2.0F, getContext());
        y += pressOffset;
      } else {
        x += pressOffset;
        y += pressOffset;
      }
      child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }
  }
 
  @Override
  protected boolean isHorizontal() {
    return direction == DIRECTION_HORIZONTAL;
  }
  
  @Override
  protected boolean shouldBlockChildTouchEvents(int dx) {
    return false;
  }
  
  @Override
  protected void onTap(int itemIndex) {
    // Do nothing, as children are responsible for their own event handling
  }
  
  /**
   * Raw coordinates ignore this view's own movement. Ties lock to vertical. The result is signed
   * along the locked axis.
   */
  protected float distance(MotionEvent e1, MotionEvent e2, int totalOrDelta) {
    // Calc the deltas in the x and y directions
    float dx1, dx2, dy1, dy2;
    dx1 = e1.getRawX();
    dx2 = e2.getRawX();
  
    dy1 = e1.getRawY();
    dy2 = e2.getRawY();
    
    // We can determine the gesture direction by looking which 
    // one was changed more.
    if(direction == DIRECTION_UNKNOWN) {
      if(Math.abs(dx2 - dx1) > Math.abs(dy2-dy1))
        direction = DIRECTION_HORIZONTAL;
      else
        direction = DIRECTION_VERTICAL;
    }
    
    return direction == DIRECTION_HORIZONTAL ? dx2 - dx1 : dy2 - dy1;
  }
  
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    // When no drag is in progress, reset the direction so the
    // next event calculates the direction.
    if(delta == 0)
      direction = DIRECTION_UNKNOWN;
    // This local delta shadows the field, so the else branch never changes the drag offset.
    float totalDistance, delta;
    totalDistance = distance(e1, e2, direction);
    
    // While not intercepting, drags start at once. Otherwise they start only past the activation
    // distance.
    boolean shouldIntercept = !isIntercepting || 
        (Math.abs(totalDistance) >= getDistanceToActivateDrag());
    
    if(shouldIntercept) {
      getParent().requestDisallowInterceptTouchEvent(true);
      onDrag(totalDistance,distanceX);
      return true;
    } else {
      delta = distance(e1, e2, !isHorizontal());
      getParent().requestDisallowInterceptTouchEvent(Math.abs(delta) < getDistanceToActivateDrag());
      return false;
    }
  }
  
  @Override
  public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY) {
    // Touch handling returns to the parents when the fling ends.
    getParent().requestDisallowInterceptTouchEvent(false);
    
    if(!isIntercepting) {
      // A left or up fling gives +1 and dismisses. Right or down gives -1. A slow fling gives 0,
      // decided by position.
      if(Math.abs(direction == DIRECTION_HORIZONTAL ? velocityX : velocityY) > getVelocityToActivateSwipe())
        onDragEnd(-Integer.signum(direction == DIRECTION_HORIZONTAL ? (int) velocityX : (int) velocityY));
      else
        onDragEnd(0);
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  protected void onDrag(float totalDistance, float dx) {
    // Basically we want to get the smallest delta (farthest left),
    // and return and keep that as the view rearranges.
    delta = (int) Math.min(totalDistance, 0);
    // Relayout the view
    requestLayout();
  }
  
  @Override
  protected void onDragEnd(int velocityTendency) {
    // There is no alert to move or dismiss.
    if(getChildCount() == 0) return;
     
    boolean shouldDismiss = velocityTendency > 0;
    
    // Calculate if we pass the threshold if the impact velocity is ~0
    if(velocityTendency == 0) {
      if(this.direction == DIRECTION_HORIZONTAL)
        // We can only calculate ratio and threshold if the child has been measured, &
        // we assume that the width is evenly distributed between the next element
        shouldDismiss = !(getChildAt(0).getRight() >= (getChildCount() > 1 ? getChildAt(1).getLeft() - 0 : getWidth() - getChildAt(0).getWidth()));
      else
        shouldDismiss = getChildAt(0).getBottom() < (getChildCount() > 1 ? getChildAt(1).getTop() : getHeight() - getChildAt(0).getHeight());
    }
    
    // On touch we want to animate the alert box exiting the screen
    Animation animation = null;
    if(shouldDismiss) {
      // On click, the first child must leave the parent's bounds, so add the width of the second
      // view to the translation animation. This guarantees that the translation animates off-screen.
      AnimationSet animationSet = new AnimationSet(true);
      // The layout moves out by offset (at least 80dp or the second alert's width), and the
      // translation starts offset back, so the alert slides from where it was.
      if(velocityTendency != 0) {
        int offset = Platform.pxFromDp(80, getContext());
        if(getChildCount() > 1) {
          getChildAt(1).measure(0, 0);
          offset = Math.max(getChildAt(1).getMeasuredWidth(), offset);
        }
        delta -= offset;
        Animation translationAnimation = direction == DIRECTION_HORIZONTAL ? new TranslateAnimation(offset, 0, 0, 0) : new TranslateAnimation(0, 0, offset, 0);
        animationSet.addAnimation(translationAnimation);
      }
      Animation fadeAnimation = new AlphaAnimation(1, 0);
      animationSet.addAnimation(fadeAnimation);
      animationSet.setAnimationListener(new AnimationListenerBase(null) {
        @Override
        public void onAnimationEnd(Animation animation) {
          // Once the animation is over, set the container back to its original state  
          animating = false;
          delta = 0;
          
          // Add a click to the close button
          final View view = LocationAlertsContainer.this.getChildAt(0).findViewById(R.id.close_button);
          if(view != null)
            ViewUtils.postOrCleanup(view, new Runnable() {
              public void run() { view.performClick(); }
            });
        }
        
      });
      animation = animationSet;
    } else if (-delta < getChildAt(0).getWidth()) {
      // Layout goes back to rest now, and the animation starts at the old offset so nothing jumps.
      int oldDelta = delta;
      delta = 0;
      // Otherwise, just translate back into place
      animation = direction == DIRECTION_HORIZONTAL ? new TranslateAnimation(oldDelta, 0, 0, 0) : new TranslateAnimation(0, 0, oldDelta, 0);
      animation.setAnimationListener(new AnimationListenerBase(null) {
        @Override
        public void onAnimationEnd(Animation animation) {
          animating = false;
          ViewUtils.postRequestLayout(LocationAlertsContainer.this);
        }
      });
    } else {
      // Dragged a full width or more without dismissing, the alert jumps back with no animation.
      delta = 0;
    }
    
    if(animation != null) {
      animating = true;
      animation.setDuration(300);
      getChildAt(0).startAnimation(animation);
    }
    // The layout uses the new delta at once, and the animation's start offset covers the change.
    requestLayout();
  }
}
