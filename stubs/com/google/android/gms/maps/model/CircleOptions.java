// Stand-in for Google Play services maps (com.google.android.gms.maps.model.CircleOptions).
package com.google.android.gms.maps.model;

/**
 * Unlike the real class, this one has no strokeColor and no getters.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;
    float strokeWidth = 10;

    public CircleOptions center(LatLng center) { this.center = center; return this; }
    public CircleOptions radius(double radius) { this.radius = radius; return this; }
    public CircleOptions fillColor(int color) { this.fillColor = color; return this; }
    public CircleOptions strokeWidth(float width) { this.strokeWidth = width; return this; }
}
