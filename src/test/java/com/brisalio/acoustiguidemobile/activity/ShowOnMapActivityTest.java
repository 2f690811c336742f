/*
 * Builds a small content store with a tour, a stop at point 500,250 on the map named "Level 1",
 * that map record, and its 1000x500 PNG image, then starts ShowOnMapActivity for the stop under
 * Robolectric. The test lays the window out at 480x800 by hand and checks the MapView's zoom
 * scales and where the stop's pin lands. setUp and tearDown share the static Autour running flag
 * and the Datastore, which each test opens and stops again.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.util.Platform;
import com.brisalio.widget.MapView;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Show on map: a stop at (500, 250) on a 1000x500 site map image opens the map zoomed in all the
 * way with the stop in the middle.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowOnMapActivityTest {
    @Before
    public void setUp() throws Exception {
        // The id list and the number 201 are the same ids as the records and the image file that
        // setUp writes below.
        Datastore store = LoaderTestSupport.openStore(false, new long[] { 100, 101, 400 }, 201);
        // tearDown sets the flag back to false, so the static state is the same at the start of
        // each test.
        LoaderTestSupport.setStatic(Autour.class, "isRunning", true);
        // The tour's stops array holds 101, the stop record put next.
        store.put_version(new JSONObject("{\"id\":100,\"version_id\":1,\"type\":\"tour\",\"name\":\"tour-1\",\"tags\":\"\",\"stops\":[101],"
                + "\"i18n\":{\"en\":{\"title\":\"Old town\"}}}"));
        // The location text starts with the same name as the map record below and gives the point
        // 500,250 that the test later converts to view coordinates.
        store.put_version(new JSONObject("{\"id\":101,\"version_id\":1,\"type\":\"stop\",\"name\":\"stop-1\",\"tags\":\"\",\"code\":\"7\","
                + "\"location\":\"Level 1: 500,250\",\"i18n\":{\"en\":{\"title\":\"The Fountain\",\"sections\":[]}}}"));
        // The image field refers to file record 201, whose bytes are written after the store is
        // finished.
        store.put_version(new JSONObject("{\"id\":400,\"version_id\":1,\"type\":\"map\",\"name\":\"Level 1\",\"tags\":\"\",\"image\":\"201\","
                + "\"title\":{\"en\":\"Ground floor\"}}"));
        // The file record's content is left empty; its PNG is written to disk separately below.
        FileVersion file = new FileVersion();
        file.prop_load(new JSONObject("{\"id\":201,\"version_id\":1,\"name\":\"map.png\",\"tags\":\"\",\"content\":\"\",\"content_language\":\"\",\"content_type\":\"image/png\"}"));
        store.put_file(file);
        // The store is finished before file 201's path is looked up and written.
        store.finish();
        // The path comes from the store's record for file 201 and is resolved through
        // Platform.getFile, so the activity reads this image.
        try (FileOutputStream out = new FileOutputStream(Platform.getFile(Datastore.get_file(201).get_path()))) {
            // The bitmap is blank because only its 1000x500 size matters; the fitted and maximum
            // zoom scales follow from that size.
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() throws Exception {
        LoaderTestSupport.setStatic(Autour.class, "isRunning", false);
        // Stopping the store lets the next test's openStore start from an empty one.
        Datastore.stop();
    }

    @Test
    public void opensZoomedOnTheStop() {
        // The stop and tour ids go in as long extras, the same ids as the records above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowOnMapActivity.class).putExtra("StopId", 101L).putExtra("TourId", 100L);
        // Only create() is run; the window is measured and laid out by hand on the next lines.
        ShowOnMapActivity activity = Robolectric.buildActivity(ShowOnMapActivity.class, intent).create().get();
        View root = activity.getWindow().getDecorView();
        // The width of 480 px sets the fitted scale: 480 / 1000 = 0.48.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        MapView map = (MapView) activity.findViewById(R.id.map);
        // Fitted at 480 / 1000; the maximum is the map's zoom factor (4 by default) times that.
        assertEquals(0.48f, map.minZoomScale(), 1e-4f);
        // 0.48 × 4 = 1.92, so the map opens fully zoomed in.
        assertEquals(1.92f, map.zoomScale(), 1e-4f);
        // At scale 1.92 the point is at content pixel 960,480; shown at 240,400, the view is
        // scrolled by 720 and 80 to centre it.
        PointF stop = map.viewPointFromContentPoint(500, 250);
        assertEquals(240f, stop.x, 0.01f);
        assertEquals(400f, stop.y, 0.01f);
        // The stop's pin stands on that point: centred, its foot 4dp above its bottom edge.
        View pin = map.getAnnotationLayout().getChildAt(0);
        // The tolerance of 1 px allows for the integer halving of the pin's width.
        assertEquals(240, pin.getLeft() + pin.getWidth() / 2, 1);
        // pxFromDp turns the 4 dp offset into pixels at the activity's density.
        assertEquals(400 + Platform.pxFromDp(4, activity), pin.getBottom());
    }
}
