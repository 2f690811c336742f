// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.MapView): the view of a stand-in BaiduMap.
// It draws the map's circles, markers and the user's position on a plain ground, places the info
// window, reports the first layout as the map having loaded, and turns taps into marker or map
// clicks.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            map.loaded();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow;
        if (window != null) {
            int cx = (int) map.screenX(window.position), bottomY = (int) map.screenY(window.position) + window.yOffset;
            int w = window.view.getMeasuredWidth(), h = window.view.getMeasuredHeight();
            window.view.layout(cx - w / 2, bottomY - h, cx - w / 2 + w, bottomY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEDEAE2);
        for (Overlay o : map.overlays) {
            if (o instanceof Circle && ((Circle) o).center != null) {
                Circle c = (Circle) o;
                float r = (float) (c.radius / map.metersPerPixel(c.center.latitude));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.fillColor);
                canvas.drawCircle(map.screenX(c.center), map.screenY(c.center), r, paint);
                if (c.stroke != null && c.stroke.strokeWidth > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(c.stroke.strokeWidth);
                    paint.setColor(c.stroke.color);
                    canvas.drawCircle(map.screenX(c.center), map.screenY(c.center), r, paint);
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : map.markersByZ()) {
            Bitmap icon = m.icon != null ? m.icon.getBitmap() : null;
            float left = map.screenX(m.position) - m.anchorX * map.iconWidth(m);
            float top = map.screenY(m.position) - m.anchorY * map.iconHeight(m);
            if (icon != null) {
                canvas.drawBitmap(icon, left, top, paint);
            } else {
                // A marker with no icon is drawn as a blue 20 dp dot; the SDK refuses to add a
                // marker without an icon.
                paint.setColor(0xFF3385FF);
                canvas.drawCircle(left + map.iconWidth(m) / 2f, top + map.iconWidth(m) / 2f, map.iconWidth(m) / 2f, paint);
            }
        }
        if (map.myLocationEnabled && map.myLocation != null) {
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(map.screenX(map.myLocation), map.screenY(map.myLocation), 8 * getResources().getDisplayMetrics().density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every finger lift counts as a tap, even at the end of a drag, and the map never pans or
        // pinch-zooms as the SDK's view does.
        if (event.getAction() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
        return true;
    }
}
