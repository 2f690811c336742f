// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker
// kept by the stand-in GoogleMap, which draws it and shows its info window.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The stand-in map that owns the marker. */
    public interface Host {
        void showInfoWindow(Marker marker);
        boolean isInfoWindowShown(Marker marker);
        void remove(Marker marker);
        void changed();
    }

    private final Host host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    /** The icon the map draws; null draws the default pin. */
    public BitmapDescriptor getIcon() { return icon; }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.changed();
    }

    public void showInfoWindow() { host.showInfoWindow(this); }
    public boolean isInfoWindowShown() { return host.isInfoWindowShown(this); }
    public void remove() { host.remove(this); }
}
