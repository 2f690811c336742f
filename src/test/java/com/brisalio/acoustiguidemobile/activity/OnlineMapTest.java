/*
 * Checks the online map screens against a small store seeded in setUp: one tour, three located
 * stops of which the second is a quiz stop, and that quiz. Two tests open the single-stop screen
 * through showStop and read which map view and location updater it chose, with Google when no
 * provider is set and Baidu when AMConfig forces it. The third test builds a GoogleMapView on a
 * bare activity and taps the map at two zoom levels. The store, the running flag and the provider
 * override are all static, so tearDown resets each of them after every test.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.map.MapView;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.BaiduLocationUpdater;
import com.brisalio.acoustiguidemobile.controller.GoogleLocationUpdater;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.BaiduMapView;
import com.brisalio.acoustiguidemobile.views.GoogleMapView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.time.Duration;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The online maps: the provider in the config picks the map and the location updater, a single
 * stop opens centred with its window, and the tour map clusters close stops until zoomed in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMapTest {
    /** Stops 101 and 102 (a quiz stop) are 20 m apart, 103 is 2 km away. */
    private static final double[][] STOPS = { { 48.85840, 2.29450 }, { 48.85858, 2.29450 }, { 48.87640, 2.29450 } };

    /**
     * The ids passed to openStore are the five objects put below.
     */
    @Before
    public void setUp() throws Exception {
        Datastore store = LoaderTestSupport.openStore(false, new long[] { 100, 101, 102, 103, 150 });
        // Autour's running flag is set by reflection, since these tests never launch the app.
        LoaderTestSupport.setStatic(Autour.class, "isRunning", true);
        store.put_version(new JSONObject("{\"id\":100,\"version_id\":1,\"type\":\"tour\",\"name\":\"tour-1\",\"tags\":\"\","
                + "\"stops\":[101,102,103],\"i18n\":{\"en\":{\"title\":\"Old town\"}}}"));
        // Example for i = 1: id 102, code "8", title "Stop 8", location "GPS: 48.85858,2.2945",
        // and the quiz fields pointing at id 150. Only that index gets the quiz fields.
        for (int i = 0; i < STOPS.length; i++) {
            store.put_version(new JSONObject("{\"id\":" + (101 + i) + ",\"version_id\":1,\"type\":\"stop\",\"name\":\"stop\",\"tags\":\"\","
                    + (i == 1 ? "\"stop_type\":\"quiz\",\"quiz_id\":150," : "")
                    + "\"code\":\"" + (7 + i) + "\",\"location\":\"GPS: " + STOPS[i][0] + "," + STOPS[i][1] + "\","
                    + "\"i18n\":{\"en\":{\"title\":\"Stop " + (7 + i) + "\",\"sections\":[]}}}"));
        }
        // The quiz that stop 102 names, with no questions.
        store.put_version(new JSONObject("{\"id\":150,\"version_id\":1,\"type\":\"quiz\",\"name\":\"quiz\",\"tags\":\"\","
                + "\"questions\":[],\"i18n\":{\"en\":{\"title\":\"Quiz\"}}}"));
        store.finish();
        // As AutourApp.onInit registers it: the tour map looks for ads.
        Datastore.registerTypeNameOverride("am_advert", new TypeReference<AMAdModel>() {});
        // A current application whose only field is its id.
        Application.setCurrent(new ObjectMapper().readTree("{\"id\":1}"));
    }

    @After
    public void tearDown() throws Exception {
        // Clears the provider override that the Baidu test sets, so it does not carry into later
        // tests.
        AMConfig.overrideProperty(AMConfig.ONLINE_MAP_PROVIDER, null);
        LoaderTestSupport.finish();
        LoaderTestSupport.setStatic(Autour.class, "isRunning", false);
        Datastore.stop();
    }

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the object's own class,
     * not its superclasses, so the field must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Advances the main looper's clock by 500 ms and runs every task posted for that span.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * getMapAsync hands the map to a callback, so the map is caught in a one-element array and the
     * looper is idled to let the callback run. A null result means no SupportMapFragment delivered
     * a map.
     */
    private static GoogleMap mapOf(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                ((SupportMapFragment) f).getMapAsync(new OnMapReadyCallback() {
                    @Override public void onMapReady(GoogleMap googleMap) { map[0] = googleMap; }
                });
            }
        }
        idle();
        assertNotNull(map[0]);
        return map[0];
    }

    private static View find(View v, int id) {
        return v.findViewById(id);
    }

    /**
     * Opens the single-stop screen for stop 101 of tour 100. The loader is started before the
     * activity is built, and setup takes the activity through create, start and resume before the
     * idle.
     */
    private static ShowOnOnlineMapActivity showStop() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowOnOnlineMapActivity.class)
                .putExtra("StopId", 101L).putExtra("TourId", 100L);
        LoaderTestSupport.start(new LoaderMediator());
        ShowOnOnlineMapActivity activity = Robolectric.buildActivity(ShowOnOnlineMapActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void googleProviderShowsTheStopCentredWithItsWindow() throws Exception {
        ShowOnOnlineMapActivity activity = showStop();

        // The updater class is read from the activity's private field, since that is where the
        // provider choice shows.
        assertTrue(field(activity, "locationUpdater") instanceof GoogleLocationUpdater);
        ViewGroup header = (ViewGroup) activity.findViewById(R.id.header_layout);
        assertTrue(header.getChildAt(0) instanceof GoogleMapView);
        // The camera must sit on stop 101's latitude within 1e-9 degrees, at a zoom of exactly 15.
        CameraPosition camera = mapOf(activity).getCameraPosition();
        assertEquals(STOPS[0][0], camera.target.latitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);
        // The stop's window (the app's own layout) is open on the map.
        assertNotNull(find(header.getChildAt(0), R.id.annotation_background));
    }

    @Test
    public void baiduProviderPicksTheBaiduMapAndUpdater() throws Exception {
        AMConfig.overrideProperty(AMConfig.ONLINE_MAP_PROVIDER, AMConfig.ONLINE_MAP_PROVIDER_BAIDU);
        ShowOnOnlineMapActivity activity = showStop();

        assertTrue(field(activity, "locationUpdater") instanceof BaiduLocationUpdater);
        ViewGroup header = (ViewGroup) activity.findViewById(R.id.header_layout);
        assertTrue(header.getChildAt(0) instanceof BaiduMapView);
        // BaiduMapView keeps the Baidu MapView in its mapView field. Its latitude check uses a
        // looser 1e-6 tolerance than the Google one.
        MapView map = (MapView) field(header.getChildAt(0), "mapView");
        assertEquals(STOPS[0][0], map.getMap().getMapStatus().target.latitude, 1e-6);
        // In single-stop mode the stop's bubble opens by itself.
        assertNotNull(find(map, R.id.annotation_background));
    }

    @Test
    public void tourMapClustersCloseStopsUntilZoomedIn() {
        // A bare FragmentActivity hosts the view, so the tour map is tested apart from any tour
        // screen. The view is built for tour 100 with a new GoogleLocationUpdater.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        GoogleMapView view = new GoogleMapView(activity, 100L, new ImageView(activity), null, new GoogleLocationUpdater(activity));
        root.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        idle();
        GoogleMap map = mapOf(activity);
        LatLng first = new LatLng(STOPS[0][0], STOPS[0][1]);

        // At zoom 14 the two close stops are one cluster, standing on the first one: a tap opens
        // the cluster's bubble.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(first, 14, 0, 0)));
        idle();
        tapAboveCentre(view);
        idle();
        // Stops 101 and 102 differ by 0.00018° of latitude, about 20 m, while 103 lies 0.018°
        // (about 2 km) north. Only the close pair can share the cluster that this tap hit.
        assertTrue(view.getIsClusterClicked());
        // Paged to its quiz stop, now visited, the bubble updates its visit markers, as the tour
        // screen asks.
        find(activity.getWindow().getDecorView(), R.id.next_arrow).performClick();
        idle();
        // The quiz stop is marked visited first, so onVisitedChanged has a new visit to show.
        // onClusterFinishedClick then ends the cluster click before the zoom-in.
        TourData.setStopVisitState(102L);
        view.onVisitedChanged();
        view.onClusterFinishedClick();

        // Zoomed in, they split: the same tap is on stop 101 alone, whose window opens.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(first, 20, 0, 0)));
        idle();
        tapAboveCentre(view);
        idle();
        // At zoom 20 the same tap no longer hits a cluster, and stop 101's own window is in the
        // view.
        assertFalse(view.getIsClusterClicked());
        assertNotNull(find(view, R.id.annotation_background));
    }

    /**
     * Taps 5 px above the centre of the map's touch surface, taken as the last child of the
     * map_spy view. The event coordinates are local to that view because dispatchTouchEvent is
     * called on it directly, and the camera target, the first stop, lies at its centre.
     */
    private static void tapAboveCentre(View mapView) {
        View map = mapView.findViewById(R.id.map_spy);
        View surface = ((ViewGroup) map).getChildAt(((ViewGroup) map).getChildCount() - 1);
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f - 5;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap with no movement.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }
}
