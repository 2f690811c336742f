// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.Circle).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
    LatLng center;
    /**
     * Radius, fill and stroke are fixed in this stub, unlike the SDK's Circle, which has setters
     * for them.
     */
    final int radius;
    final int fillColor;
    final Stroke stroke;

    Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        stroke = options.stroke;
    }

    public LatLng getCenter() { return center; }

    public void setCenter(LatLng center) {
        this.center = center;
        if (map != null) map.changed();
    }
}
