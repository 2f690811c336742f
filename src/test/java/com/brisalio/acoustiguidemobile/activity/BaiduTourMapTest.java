package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.BaiduMapView;
import com.brisalio.autour.AppRunner;

import contentserver.ContentServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The garden walk's tour map (job 25) in an app set to Baidu maps (as the developer screen's
 * provider switch sets it), the device standing by the rose garden.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduTourMapTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        AppRunner.placeDevice(48.85852, 2.29402);
        AMConfig.overrideProperty(AMConfig.ONLINE_MAP_PROVIDER, AMConfig.ONLINE_MAP_PROVIDER_BAIDU);
    }

    @After
    public void tearDown() {
        AMConfig.overrideProperty(AMConfig.ONLINE_MAP_PROVIDER, null);
        server.stop();
    }

    @Test
    public void tourMapFindsTheUserAndOpensATappedStop() throws Exception {
        TourActivity tour = GpsTourTest.openGardenTour();
        tour.findViewById(R.id.tour_footer_container).findViewWithTag(AMConfig.TourDefaultViews.MAP).performClick();
        AppRunner.idle(1000);
        BaiduMapView map = (BaiduMapView) tour.findViewById(R.id.stop_map_view);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.findViewById(R.id.find_me_button).performClick();
        AppRunner.idle(1000);
        Field f = BaiduMapView.class.getDeclaredField("mapView");
        f.setAccessible(true);
        MapView baidu = (MapView) f.get(map);
        // Find-me centres the map on the device, where the rose garden's pin stands.
        assertEquals(48.85852, baidu.getMap().getMapStatus().target.latitude, 1e-6);
        assertEquals(2.29402, baidu.getMap().getMapStatus().target.longitude, 1e-6);
        float x = baidu.getWidth() / 2f, y = baidu.getHeight() / 2f - 5;
        long t = SystemClock.uptimeMillis();
        baidu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        baidu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(500);
        // The tap on the pin opens its info window; a tap on the window opens the stop.
        GpsTourTest.openStopFromInfoWindow(map, "Rose garden", 301L);
    }
}
