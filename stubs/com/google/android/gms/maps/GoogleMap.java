// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap), which is not
// served outside Google's repository. A plain map: it keeps the markers, circles and camera that
// the app sets, draws them on a flat Web Mercator plane (no tiles), and calls the app's callbacks
// on the main thread: camera changes (after each move and once the map has a size), marker taps
// and info-window taps (from touches on its view). Only the members the app uses.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Touch slop around a marker's icon, in dp. */
    private static final int TAP_SLOP_DP = 8;

    final Surface view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override public void showInfoWindow(Marker marker) { GoogleMap.this.showInfoWindow(marker); }
        @Override public boolean isInfoWindowShown(Marker marker) { return marker == infoWindowMarker; }
        @Override public void remove(Marker marker) {
            if (marker == infoWindowMarker) hideInfoWindow();
            markers.remove(marker);
            view.invalidate();
        }
        @Override public void changed() { view.invalidate(); }
    };

    GoogleMap(Context context) {
        view = new Surface(context);
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /**
     * Only stored: nothing here draws the user's location or its button, which the real map shows
     * when this is on.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public UiSettings getUiSettings() { return uiSettings; }

    public CameraPosition getCameraPosition() { return camera; }

    /**
     * Fixed here, while the real map's maximum zoom depends on the map type and the place shown.
     */
    public float getMaxZoomLevel() { return MAX_ZOOM; }

    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        view.requestLayout();
        view.invalidate();
        notifyCameraChange();
    }

    /** There is no animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * onCancel is never called here, even when another move comes before onFinish runs; the real
     * map calls it when an animation is interrupted.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            }, durationMs);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerHost, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, new Runnable() {
            @Override
            public void run() {
                view.invalidate();
            }
        });
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** Listeners hear of a move on the main thread after it, reading the listener then set. */
    private void notifyCameraChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) cameraListener.onCameraChange(camera);
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.position != null) {
            CameraPosition p = update.position;
            // Tilt and bearing are kept in the camera but never used for drawing, so the plane is
            // always drawn flat and north-up, unlike the real map.
            return new CameraPosition(p.target, clampZoom(p.zoom), p.tilt, p.bearing);
        }
        LatLngBounds bounds = update.bounds;
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        // The app's 200 px padding is meant for phone screens; on a smaller (test) screen the
        // padding that leaves no room is dropped rather than failing.
        int width = view.getWidth() - 2 * update.padding;
        int height = view.getHeight() - 2 * update.padding;
        if (width <= 0 || height <= 0) {
            width = view.getWidth();
            height = view.getHeight();
        }
        double spanX = x(bounds.northeast.longitude) - x(bounds.southwest.longitude);
        double spanY = y(bounds.southwest.latitude) - y(bounds.northeast.latitude);
        double zoom = MAX_ZOOM;
        if (spanX > 0) zoom = Math.min(zoom, log2(width / (spanX * tileSize())));
        if (spanY > 0) zoom = Math.min(zoom, log2(height / (spanY * tileSize())));
        LatLng center = new LatLng(lat((y(bounds.southwest.latitude) + y(bounds.northeast.latitude)) / 2),
                bounds.getCenter().longitude);
        return new CameraPosition(center, clampZoom((float) zoom), 0, 0);
    }

    private void showInfoWindow(Marker marker) {
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) content = framed(contents);
            }
        }
        if (content == null) {
            // The default window shows the title and snippet; without a title there is none.
            if (marker.getTitle() == null) return;
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            content = framed(text);
        }
        hideInfoWindow();
        infoWindowMarker = marker;
        // The real map draws the window as a picture: its children get no touches, a tap on it
        // goes to the info-window click listener.
        final Marker shown = marker;
        FrameLayout window = new FrameLayout(view.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        window.addView(content);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(shown);
            }
        });
        infoWindow = window;
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private View framed(View contents) {
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setBackgroundColor(Color.WHITE);
        int pad = dp(8);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    /** A tap on a marker: its listener first, then (unless consumed) centre on it and open its window. */
    private void tapMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(camera).target(marker.getPosition()).build()));
        showInfoWindow(marker);
    }

    // Web Mercator: x and y in [0, 1] across the world, the world being tileSize() * 2^zoom pixels.

    private static double x(double longitude) { return (longitude + 180) / 360; }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }

    private static float clampZoom(float zoom) { return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)); }

    private double tileSize() { return 256 * view.getResources().getDisplayMetrics().density; }

    private int dp(int value) { return (int) (value * view.getResources().getDisplayMetrics().density + 0.5f); }

    private double worldSize() { return tileSize() * Math.pow(2, camera.zoom); }

    private float screenX(LatLng p) { return (float) ((x(p.longitude) - x(camera.target.longitude)) * worldSize() + view.getWidth() / 2.0); }

    private float screenY(LatLng p) { return (float) ((y(p.latitude) - y(camera.target.latitude)) * worldSize() + view.getHeight() / 2.0); }

    private int iconWidth(Marker m) { return m.getIcon() != null && m.getIcon().getBitmap() != null ? m.getIcon().getBitmap().getWidth() : dp(20); }

    private int iconHeight(Marker m) { return m.getIcon() != null && m.getIcon().getBitmap() != null ? m.getIcon().getBitmap().getHeight() : dp(32); }

    /** The map's view: draws circles and markers (icons stand on their position) over a plain ground. */
    final class Surface extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean sized;

        Surface(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The first camera change comes once the map has a size, as with the real map.
            if (!sized && w > 0 && h > 0) {
                sized = true;
                notifyCameraChange();
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (infoWindow != null && infoWindowMarker != null) {
                int cx = (int) screenX(infoWindowMarker.getPosition());
                int bottomY = (int) screenY(infoWindowMarker.getPosition()) - iconHeight(infoWindowMarker);
                int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
                infoWindow.layout(cx - w / 2, bottomY - h, cx - w / 2 + w, bottomY);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The map type only picks the ground colour: the normal type gets one, every other
            // type the other.
            canvas.drawColor(mapType == MAP_TYPE_NORMAL ? 0xFFE8E4D8 : 0xFF4C6B48);
            double metersPerPixel = 40075016.686 / worldSize();
            // Circles are only filled here; the real map also draws each circle's stroke.
            for (Circle c : circles) {
                if (c.getCenter() == null) continue;
                paint.setColor(c.getFillColor());
                double scale = metersPerPixel * Math.cos(Math.toRadians(c.getCenter().latitude));
                canvas.drawCircle(screenX(c.getCenter()), screenY(c.getCenter()), (float) (c.getRadius() / scale), paint);
            }
            for (Marker m : markers) {
                float px = screenX(m.getPosition()), py = screenY(m.getPosition());
                Bitmap icon = m.getIcon() != null ? m.getIcon().getBitmap() : null;
                if (icon != null) {
                    canvas.drawBitmap(icon, px - icon.getWidth() / 2f, py - icon.getHeight(), paint);
                } else {
                    // Without an icon bitmap, a red dot stands in for the real map's default
                    // marker picture.
                    paint.setColor(0xFFD32F2F);
                    canvas.drawCircle(px, py - iconHeight(m) + iconWidth(m) / 2f, iconWidth(m) / 2f, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the lifting of a finger counts, since there are no pan or zoom gestures: unlike
            // the real map, a drag ends as a tap where it is lifted.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int slop = dp(TAP_SLOP_DP);
                // The topmost (last drawn) marker under the touch takes it; elsewhere the window closes.
                for (int i = markers.size() - 1; i >= 0; i--) {
                    Marker m = markers.get(i);
                    float px = screenX(m.getPosition()), py = screenY(m.getPosition());
                    if (Math.abs(event.getX() - px) <= iconWidth(m) / 2f + slop
                            && event.getY() <= py + slop && event.getY() >= py - iconHeight(m) - slop) {
                        tapMarker(m);
                        return true;
                    }
                }
                hideInfoWindow();
            }
            return true;
        }
    }
}
