package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.MapPinView;
import com.brisalio.autour.AppRunner;
import com.brisalio.util.Platform;
import com.brisalio.widget.MapView;

import contentserver.ContentServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline site maps of the sample: the ground floor (stops 1 and 2 of "Museum highlights")
 * and the garden, a GPS map. The device stands in the garden by the rose garden.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteMapTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        AppRunner.placeDevice(48.85852, 2.29402);
    }

    @After
    public void tearDown() {
        AMConfig.overrideProperty(AMConfig.TOUR_MAP_ENABLED, null);
        AMConfig.overrideProperty(AMConfig.ONLINE_MAP_ENABLED, null);
        server.stop();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString().replace("\u200e", "");
    }

    /**
     * One start of the app (its state lives in static fields, so a second start in this process
     * would not be a clean one): the site maps screen (job 24), with a stop shown on its map on the
     * way (job 26).
     */
    @Test
    public void mapScreenPinsOpenStopsShownOnTheirMapAndGpsMapShowsTheUser() throws Exception {
        // An app without per-tour maps offers the site maps from the home screen's map button
        // (as the developer screen's switches set it).
        AMConfig.overrideProperty(AMConfig.TOUR_MAP_ENABLED, false);
        AMConfig.overrideProperty(AMConfig.ONLINE_MAP_ENABLED, false);
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull("home", home);
        View mapButton = home.getWindow().getDecorView().findViewWithTag("map");
        assertTrue(mapButton.isShown());
        mapButton.performClick();
        MapActivity maps = AppRunner.runUntil(MapActivity.class, 5000);
        assertNotNull(maps);
        AppRunner.idle(500);
        MapView map = (MapView) maps.findViewById(R.id.map);
        ViewGroup annotations = map.getAnnotationLayout();
        // Job 24: the ground floor comes first, with the pins of stops 1 and 2.
        assertEquals("Ground floor", text(maps.findViewById(R.id.current_map_title)));
        MapPinView pin = (MapPinView) annotations.getChildAt(0);
        assertEquals("1", text(pin.findViewById(R.id.annotation_label)));
        assertEquals("2", text(annotations.getChildAt(1).findViewById(R.id.annotation_label)));
        // A tap on a pin opens its bubble; a tap on the bubble opens the stop.
        pin.performClick();
        AppRunner.idle(500);
        View bubble = annotations.getChildAt(2);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Entrance hall", text(bubble.findViewById(R.id.title)));
        bubble.performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertNotNull(stop);
        assertEquals(101L, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));

        // Job 26: the stop's map button shows it on its site map, zoomed in all the way on its
        // pin, whose bubble names it.
        View showOnMap = stop.findViewById(R.id.show_on_map);
        assertTrue(showOnMap.isShown());
        showOnMap.performClick();
        ShowOnMapActivity shown = AppRunner.runUntil(ShowOnMapActivity.class, 5000);
        assertNotNull(shown);
        AppRunner.idle(500);
        MapView one = (MapView) shown.findViewById(R.id.map);
        assertEquals(one.maxZoomScale(), one.zoomScale(), 1e-4f);
        View onePin = one.getAnnotationLayout().getChildAt(0);
        assertEquals(one.getWidth() / 2f, onePin.getLeft() + onePin.getWidth() / 2f, 1);
        assertEquals(one.getHeight() / 2f, onePin.getBottom() - Platform.pxFromDp(4, shown), 1);
        assertNotNull(TourJobsTest.find(one, TextView.class, "Entrance hall"));
        shown.finish();
        stop.finish();

        // The map menu switches to the garden, a GPS map: the user's dot and the GPS button show.
        maps.findViewById(R.id.footer_container).performClick();
        AppRunner.idle(500);
        maps.findViewById(R.id.map_buttons).findViewWithTag(1).performClick();
        AppRunner.idle(1000);
        assertEquals("Garden", text(maps.findViewById(R.id.current_map_title)));
        View gpsButton = maps.findViewById(R.id.gps_icon);
        assertEquals(View.VISIBLE, gpsButton.getVisibility());
        // The dot stands on the rose garden's pin (2 m away): the pin's foot is 4dp above its bottom.
        View roses = annotations.getChildAt(0), dot = annotations.getChildAt(3);
        assertEquals("11", text(roses.findViewById(R.id.annotation_label)));
        assertEquals(roses.getLeft() + roses.getWidth() / 2f, dot.getLeft() + dot.getWidth() / 2f, 3);
        assertEquals(roses.getBottom() - Platform.pxFromDp(4, maps), dot.getTop() + dot.getHeight() / 2f, 4);
        // The GPS button zooms in all the way on the user.
        gpsButton.performClick();
        AppRunner.idle(1000);
        assertEquals(map.maxZoomScale(), map.zoomScale(), 1e-4f);
        assertEquals(map.getWidth() / 2f, dot.getLeft() + dot.getWidth() / 2f, 2);
        assertEquals((map.getHeight() + map.getPaddingTop()) / 2f, dot.getTop() + dot.getHeight() / 2f, 2);

        // A closed map screen is let go: a stop visited afterwards no longer rebuilds its pins.
        maps.onClose(null);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(maps);
        instrumentation.callActivityOnStop(maps);
        instrumentation.callActivityOnDestroy(maps);
        HomeActivity.goToStop(home, 102L, 100L);
        assertNotNull(AppRunner.runUntil(StopActivity.class, 5000));
        assertSame(roses, annotations.getChildAt(0));
    }
}
