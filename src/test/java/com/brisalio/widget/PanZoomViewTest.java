package com.brisalio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The zoom limits and the content/view mapping that ZoomActivity and the offline maps rest on: a
 * 1000x500 map image with zoom factor 2 in a 400x400 view.
 */
@RunWith(RobolectricTestRunner.class)
public class PanZoomViewTest {
    private Context context;
    private PanZoomableImageView image;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        image = new PanZoomableImageView(context);
        image.setZoomFactor(2f);
        image.setImageBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
    }

    private static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 0.01f);
        assertEquals(y, p.y, 0.01f);
    }

    @Test
    public void fitsWholeContentAtMinimumAndClampsZoomAndPan() {
        PanZoomView view = new PanZoomView(context);
        view.setDelegate(new PanZoomDelegateWrapper(image));
        layout(view);

        // Fit: 400 / 1000; max: 2 x 400 = 800 wide, the image's own 1000 is larger, so 1:1.
        assertEquals(0.4f, view.minZoomScale(), 1e-4f);
        assertEquals(1f, view.maxZoomScale(), 1e-4f);
        assertEquals(view.minZoomScale(), view.zoomScale(), 0f);
        // 1000x500 shows as 400x200, centered vertically: content y 0 is 100 px down.
        assertPoint(0f, 100f, view.viewPointFromContentPoint(0, 0));
        assertEquals(-250f, view.scrollPointContentY(), 0.01f);
        // The image's own matrix puts the content where the view says it is.
        float[] corner = { 1000, 500 };
        image.getImageMatrix().mapPoints(corner);
        assertEquals(400f, corner[0], 0.01f);
        assertEquals(300f, corner[1], 0.01f);

        // Too much zoom is cut to the maximum; the point lands in the middle.
        view.zoomToContentPoint(5f, new Point(500, 250));
        assertEquals(1f, view.zoomScale(), 0f);
        assertPoint(300f, 50f, new PointF(view.scrollPointContentX(), view.scrollPointContentY()));
        assertPoint(200f, 200f, view.viewPointFromContentPoint(500, 250));

        // A point at the edge can't be centered: the pan stops at the content's edge, which is
        // where ZoomActivity lets the spinner take over (scroll x = width x zoom - view width).
        view.zoomToContentPoint(1f, 1000, 0);
        assertEquals(view.contentWidth() * view.zoomScale() - view.getWidth(), view.scrollPointContentX() * view.zoomScale(), 0.01f);
        assertEquals(0f, view.scrollPointContentY(), 0f);
    }

    @Test
    public void mapRecalcZoomsToStopAndPlacesAnnotationOnIt() {
        final MapView map = new MapView(context);
        final View pin = new View(context);
        pin.setLayoutParams(new ViewGroup.LayoutParams(20, 10));
        map.getAnnotationLayout().setDelegate(new AnnotationDelegate() {
            @Override public int getNumberOfAnnotationTypes() { return 1; }
            @Override public int getNumberOfAnnotations(int type) { return 1; }
            @Override public View getAnnotationView(int type, int index) { return pin; }
            @Override public void updateAnnotationView(int type, int index, View view) { }
            @Override public Point getAnnotationPosition(int type, int index) { return new Point(800, 400); }
            @Override public void onAnnotationActivated(int type, int index, View view) { }
        });
        map.setDelegate(image);
        map.setOnRecalcListener(new PanZoomView.OnRecalcListener() {
            @Override
            public void onRecalc(PanZoomView panZoomView) {
                map.maxZoomToContentPoint(new Point(800, 400));
            }
        });
        // A 100 px header inset: the map's area starts below it.
        map.setPadding(0, 100, 0, 0);
        layout(map);

        assertSame(image, map.getChildAt(0));
        assertEquals(1f, map.zoomScale(), 0f);
        // 400x300 visible, so (800, 400) can't be centered: the pan stops at the content corner.
        assertPoint(600f, 200f, new PointF(map.scrollPointContentX(), map.scrollPointContentY()));
        // The 20x10 pin's centre sits on the stop: (800 - 600, 100 + 400 - 200).
        assertEquals(190, pin.getLeft());
        assertEquals(295, pin.getTop());
        assertEquals(20, pin.getWidth());
    }
}
