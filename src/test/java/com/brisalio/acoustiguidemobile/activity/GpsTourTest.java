package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.LocationAudioPopupView;
import com.brisalio.acoustiguidemobile.views.GoogleMapView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.network.DownloadSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import contentserver.ContentServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The sample's GPS tour "Garden walk" (tour 300, tags gps and gps_trigger; online Google maps on in
 * config.json), opened from its home card once downloaded, with location allowed and the device
 * standing 2 m from the rose garden (stop 301); the fountain (302) is 130 m away.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTourTest {
    private static final double LAT = 48.85852, LON = 2.29402;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.providers.gsf.permission.READ_GSERVICES");
        AppRunner.placeDevice(LAT, LON);
        // The device plays any audio file (Robolectric's player needs to be told).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app, downloads the garden tour as its confirm button does, and taps its home card. */
    static TourActivity openGardenTour() throws Exception {
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull("home", home);
        DownloadSet garden = AutourApp.getTourDownloader().getDownloadSet(300, Datastore.get_language());
        garden.queueDownloads();
        for (int i = 0; i < 100 && !garden.isDownloadComplete(); i++)
            AppRunner.idle(200);
        assertTrue("garden downloaded", garden.isDownloadComplete());
        // The user swipes the home carousel to the garden's card.
        com.brisalio.widget.InfiniteSpinner spinner = (com.brisalio.widget.InfiniteSpinner) home.findViewById(R.id.spinner);
        TourCardCoverView card = null;
        for (int i = 0; i < 4 && card == null; i++) {
            spinner.selectIndex(i);
            AppRunner.idle(600);
            card = findCard(spinner, "Garden walk");
        }
        assertNotNull("garden card", card);
        card.performClick();
        TourActivity tour = AppRunner.runUntil(TourActivity.class, 10000);
        assertNotNull("tour screen", tour);
        return tour;
    }

    private static TourCardCoverView findCard(View view, String title) {
        if (view instanceof TourCardCoverView && AppRunner.visibleTexts(view).toString().contains(title))
            return (TourCardCoverView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TourCardCoverView found = findCard(((ViewGroup) view).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * One start of the app (its state lives in static fields, so a second start in this process
     * would not be a clean one): the popup of the nearby stop (job 27), the tour's online map
     * (job 25) and a stop shown on the online map (job 26).
     */
    @Test
    public void nearbyStopPopsUpTourMapFindsTheUserAndAStopShowsOnTheMap() throws Exception {
        TourActivity tour = openGardenTour();

        // Only the rose garden is within the tour's 25 m trigger radius: its popup shows.
        ViewGroup popups = (ViewGroup) tour.findViewById(R.id.views_container);
        assertEquals(1, popups.getChildCount());
        LocationAudioPopupView popup = (LocationAudioPopupView) popups.getChildAt(0);
        assertEquals(301L, popup.getStopId());
        assertTrue(AppRunner.visibleTexts(popup).toString(), AppRunner.visibleTexts(popup).contains("11"));
        // It plays the stop's audio at once; its button pauses and resumes it.
        assertTrue(AudioController.get().isPlaying());
        View play = popup.findViewById(R.id.play_pause_btn);
        assertTrue(play.isShown());
        play.performClick();
        assertFalse(AudioController.get().isPlaying());
        play.performClick();
        assertTrue(AudioController.get().isPlaying());

        // The map tab shows the Google map; find-me centres it on the device, by the rose garden.
        tour.findViewById(R.id.tour_footer_container).findViewWithTag(AMConfig.TourDefaultViews.MAP).performClick();
        AppRunner.idle(1000);
        GoogleMapView map = (GoogleMapView) tour.findViewById(R.id.stop_map_view);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.findViewById(R.id.find_me_button).performClick();
        AppRunner.idle(1000);
        LatLng centre = mapOf(tour).getCameraPosition().target;
        assertEquals(LAT, centre.latitude, 1e-6);
        assertEquals(LON, centre.longitude, 1e-6);
        // A tap on its pin opens its info window, a tap on the window opens the stop.
        tapAboveCentre(map);
        AppRunner.idle(500);
        StopActivity stop = openStopFromInfoWindow(map, "Rose garden", 301L);

        // The stop's map button shows it alone on the online map, centred, with its window.
        View showOnMap = stop.findViewById(R.id.show_on_map);
        assertTrue(showOnMap.isShown());
        showOnMap.performClick();
        ShowOnOnlineMapActivity online = AppRunner.runUntil(ShowOnOnlineMapActivity.class, 5000);
        assertNotNull(online);
        AppRunner.idle(500);
        centre = mapOf(online).getCameraPosition().target;
        assertEquals(48.85850, centre.latitude, 1e-6);
        assertEquals(2.29400, centre.longitude, 1e-6);
        assertNotNull(TourJobsTest.find(online.findViewById(R.id.header_layout), TextView.class, "Rose garden"));
    }

    /** The tapped pin's info window shows its stop's title; a tap on the window opens the stop. */
    static StopActivity openStopFromInfoWindow(View map, String title, long stopId) throws Exception {
        View window = TourJobsTest.find(map, TextView.class, title);
        assertNotNull("info window", window);
        while (!window.hasOnClickListeners())
            window = (View) window.getParent();
        window.performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertNotNull(stop);
        assertEquals(stopId, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));
        return stop;
    }

    private static GoogleMap mapOf(android.support.v4.app.FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SupportMapFragment)
                ((SupportMapFragment) f).getMapAsync(new OnMapReadyCallback() {
                    @Override public void onMapReady(GoogleMap googleMap) { map[0] = googleMap; }
                });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void tapAboveCentre(View mapView) {
        ViewGroup spy = (ViewGroup) mapView.findViewById(R.id.map_spy);
        View surface = spy.getChildAt(spy.getChildCount() - 1);
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f - 5;
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }
}
