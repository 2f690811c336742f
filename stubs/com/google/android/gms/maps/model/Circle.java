// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Circle): a circle
// kept and drawn by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable changed;
    private LatLng center;
    private final double radius;
    private final int fillColor;

    public Circle(CircleOptions options, Runnable changed) {
        this.changed = changed;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
    }

    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public int getFillColor() { return fillColor; }

    public void setCenter(LatLng center) {
        this.center = center;
        changed.run();
    }
}
