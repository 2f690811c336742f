package com.brisalio.widget;

import android.graphics.Point;
import android.view.View;

/**
 * Supplies an {@link AnnotationLayout}'s annotations: views in layers (types, drawn in order),
 * each with a position in the annotation coordinates of the map's content.
 */
public interface AnnotationDelegate {
    int getNumberOfAnnotationTypes();

    int getNumberOfAnnotations(int type);

    View getAnnotationView(int type, int index);

    /**
     * Called after the view is made, when its layer is updated, and when the zoom changes.
     */
    void updateAnnotationView(int type, int index, View view);

    Point getAnnotationPosition(int type, int index);

    /**
     * Called when the annotation (its click view, see AnnotationConfig) is clicked.
     */
    void onAnnotationActivated(int type, int index, View view);
}
