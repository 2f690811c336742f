// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.BaiduMap), which is not served on Maven
// Central. A plain map on a flat Web Mercator plane (no tiles): it keeps the overlays, info window,
// user position and map status that the app sets, and calls the app's callbacks on the main
// thread: map loaded (first layout of its MapView), status changes (after each move), marker and
// map clicks (taps on its MapView). Only the members the app uses.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Overlay> overlays = new ArrayList<>();
    InfoWindow infoWindow;
    boolean myLocationEnabled;
    LatLng myLocation;
    private MyLocationConfiguration myLocationConfiguration;
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapStatusChangeListener statusChangeListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public MapStatus getMapStatus() { return status; }

    public float getMaxZoomLevel() { return MAX_ZOOM; }

    public void setMapStatus(MapStatusUpdate update) {
        status = resolve(update);
        changed();
        final MapStatus now = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (statusChangeListener == null) return;
                statusChangeListener.onMapStatusChangeStart(now);
                statusChangeListener.onMapStatusChange(now);
                statusChangeListener.onMapStatusChangeFinish(now);
            }
        });
    }

    /** There is no animation: the map moves at once. */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) { setMapStatus(update); }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        changed();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        overlay.map = null;
        changed();
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        view.addView(window.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hideInfoWindow() {
        if (infoWindow != null) view.removeView(infoWindow.view);
        infoWindow = null;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        changed();
    }

    /**
     * Kept but never read: the map draws a plain dot and never follows the user, whatever mode or
     * custom icon the configuration asks for, unlike the SDK.
     */
    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    /**
     * Only the coordinates are kept; the accuracy and direction that the SDK shows with the
     * location dot are dropped.
     */
    public void setMyLocationData(MyLocationData data) {
        myLocation = new LatLng(data.latitude, data.longitude);
        changed();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) { loadedCallback = callback; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) { statusChangeListener = listener; }

    void changed() {
        view.requestLayout();
        view.invalidate();
    }

    void loaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadedCallback != null) loadedCallback.onMapLoaded();
            }
        });
    }

    /** The topmost marker under the tap gets it; elsewhere the tap is a map click. */
    void tap(float x, float y) {
        List<Marker> markers = markersByZ();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            float left = screenX(m.position) - m.anchorX * iconWidth(m);
            float top = screenY(m.position) - m.anchorY * iconHeight(m);
            if (x >= left && x <= left + iconWidth(m) && y >= top && y <= top + iconHeight(m)) {
                if (markerClickListener != null) markerClickListener.onMarkerClick(m);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(latLng(x, y));
    }

    List<Marker> markersByZ() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay o : overlays) if (o instanceof Marker) markers.add((Marker) o);
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Integer.compare(a.zIndex, b.zIndex);
            }
        });
        return markers;
    }

    private MapStatus resolve(MapStatusUpdate update) {
        if (update.bounds == null) {
            return new MapStatus(update.target, Float.isNaN(update.zoom) ? status.zoom : clamp(update.zoom));
        }
        LatLngBounds b = update.bounds;
        double spanX = x(b.northeast.longitude) - x(b.southwest.longitude);
        double spanY = y(b.southwest.latitude) - y(b.northeast.latitude);
        double zoom = MAX_ZOOM;
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        if (width <= 0 || height <= 0) zoom = status.zoom;
        if (spanX > 0 && width > 0) zoom = Math.min(zoom, Math.log(width / (spanX * tile())) / Math.log(2));
        if (spanY > 0 && height > 0) zoom = Math.min(zoom, Math.log(height / (spanY * tile())) / Math.log(2));
        LatLng center = new LatLng(lat((y(b.southwest.latitude) + y(b.northeast.latitude)) / 2), b.getCenter().longitude);
        return new MapStatus(center, clamp((float) zoom));
    }

    // Web Mercator: x and y in [0, 1] across the world, the world being tile() * 2^zoom pixels.

    private static double x(double longitude) { return (longitude + 180) / 360; }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    private static float clamp(float zoom) { return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)); }

    private double tile() { return 256 * view.getResources().getDisplayMetrics().density; }

    private double world() { return tile() * Math.pow(2, status.zoom); }

    double metersPerPixel(double latitude) { return 40075016.686 * Math.cos(Math.toRadians(latitude)) / world(); }

    float screenX(LatLng p) { return (float) ((x(p.longitude) - x(status.target.longitude)) * world() + view.getWidth() / 2.0); }

    float screenY(LatLng p) { return (float) ((y(p.latitude) - y(status.target.latitude)) * world() + view.getHeight() / 2.0); }

    private LatLng latLng(float sx, float sy) {
        double wx = x(status.target.longitude) + (sx - view.getWidth() / 2.0) / world();
        double wy = y(status.target.latitude) + (sy - view.getHeight() / 2.0) / world();
        return new LatLng(lat(wy), wx * 360 - 180);
    }

    int iconWidth(Marker m) {
        return m.icon != null ? m.icon.getBitmap().getWidth() : (int) (20 * view.getResources().getDisplayMetrics().density);
    }

    int iconHeight(Marker m) {
        return m.icon != null ? m.icon.getBitmap().getHeight() : (int) (20 * view.getResources().getDisplayMetrics().density);
    }
}
