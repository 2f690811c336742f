/*
 * Supplies default sizing and placement for annotation views: a scale of one, the view's measured
 * size, its centre as the centre point, and the whole parent layout as the screen area. The
 * methods call one another, so a subclass overriding annotationWidth, annotationHeight or
 * annotationCenterPoint also changes what annotationPlacement returns. Every method takes a group
 * id and id, which the defaults ignore.
 */
package com.brisalio.widget;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class AnnotationConfig {
  public static class AnnotationPlacement {
    public final int width;
    public final int height;
    public final float xCenter;
    public final float yCenter;
    public AnnotationPlacement(int width, int height, float xCenter, float yCenter) {
      this.width = width;
      this.height = height;
      this.xCenter = xCenter;
      this.yCenter = yCenter;
    }
  }

  public float maxAnnotationScale(int groupId, int id) {
    return 1f;
  }

  /**
   * Defaults to the max scale, giving a fixed scale unless a subclass overrides either method.
   */
  public float minAnnotationScale(int groupId, int id) {
    return maxAnnotationScale(groupId, id);
  }

  public int annotationWidth(int groupId, int id, View annotation) {
    return annotation.getMeasuredWidth();
  }

  public int annotationHeight(int groupId, int id, View annotation) {
    return annotation.getMeasuredHeight();
  }

  /**
   * Centre in the annotation's own coordinates. Example: a 40x20 view gives (20, 10).
   */
  public PointF annotationCenterPoint(int groupId, int id, View annotation) {
    return new PointF(annotationWidth(groupId, id, annotation) / 2f, annotationHeight(groupId, id, annotation) / 2f);
  }

  public AnnotationPlacement annotationPlacement(int groupId, int id, View annotation) {
    PointF centerPoint = annotationCenterPoint(groupId, id, annotation);
    return new AnnotationPlacement(annotationWidth(groupId, id, annotation), annotationHeight(groupId, id, annotation), centerPoint.x, centerPoint.y);
  }

  /**
   * Moves only the centre by the off-screen distance and keeps the size.
   */
  public AnnotationPlacement annotationUpdateOffscreenPlacement(int groupId, int id, View annotation, AnnotationPlacement placement, int dxOffscreen, int dyOffscreen) {
    return new AnnotationPlacement(placement.width, placement.height, placement.xCenter + dxOffscreen, placement.yCenter + dyOffscreen);
  }

  public View annotationViewForClickListener( int groupId, int id, View annotation ) {
    return annotation;
  }

  public Rect screenPlacementRect(AnnotationLayout parentLayout) {
    return new Rect(0, 0, parentLayout.getWidth(), parentLayout.getHeight());
  }

  /**
   * Insets the layout's full size by its parent's padding; the parent must be a ViewGroup or the
   * cast fails.
   */
  protected Rect screenPlacementRectParentPadding(AnnotationLayout parentLayout) {
    ViewGroup parent = (ViewGroup)parentLayout.getParent();
    return new Rect(parent.getPaddingLeft(), parent.getPaddingTop(), parentLayout.getWidth() - parent.getPaddingRight(), parentLayout.getHeight() - parent.getPaddingBottom());
  }
}
