package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.BaiduMapView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.network.DownloadSet;
import com.brisalio.widget.InfiniteSpinner;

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
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull("home", home);
        DownloadSet garden = AutourApp.getTourDownloader().getDownloadSet(300, Datastore.get_language());
        garden.queueDownloads();
        for (int i = 0; i < 100 && !garden.isDownloadComplete(); i++)
            AppRunner.idle(200);
        InfiniteSpinner spinner = (InfiniteSpinner) home.findViewById(R.id.spinner);
        View card = null;
        for (int i = 0; i < 4 && card == null; i++) {
            spinner.selectIndex(i);
            AppRunner.idle(600);
            card = find(spinner, TourCardCoverView.class, "Garden walk");
        }
        assertNotNull("garden card", card);
        card.performClick();
        TourActivity tour = AppRunner.runUntil(TourActivity.class, 10000);
        assertNotNull(tour);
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
        View window = find(map, TextView.class, "Rose garden");
        assertNotNull("info window", window);
        while (!window.hasOnClickListeners())
            window = (View) window.getParent();
        window.performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertNotNull(stop);
        assertEquals(301L, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));
    }

    private static View find(View view, Class<?> type, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (type.isInstance(view) && (text == null || AppRunner.visibleTexts(view).toString().contains(text)))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
