/*
 * Builds a small store holding a tour (100) tagged for beacon triggers, its one stop (101) whose
 * only section is a titled media section, and a beacon record (500) that refers to the stop. Setup
 * also turns Bluetooth LE on and makes the beacon simulator report that beacon, so that opening
 * the tour screen should pop up the stop. The store must be finished and the loader started before
 * the activity is built. tearDown clears the static simulator, loader and datastore so that no
 * state carries into another test.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.views.LocationVideoPopupView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.simulator.BeaconSimulator;

import java.util.Collections;
import java.util.List;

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
 * A beacon tour with beacon triggers: when the beacon of a stop whose first section is a video is
 * heard close by, the stop pops up with its video, and a tap on the video opens the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconPopupTest {
    /**
     * Shared by the stored beacon record and the simulated reading, so both name the same beacon.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    @Before
    public void setUp() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The ids passed are those of the three records stored next.
        Datastore store = LoaderTestSupport.openStore(false, new long[] { 100, 101, 500 });
        // The "beacon_trigger" tag beside "beacons" is what separates this tour from the one in
        // BeaconTourTest, which has only "beacons".
        store.put_version(new JSONObject("{\"id\":100,\"version_id\":1,\"type\":\"tour\",\"name\":\"tour-1\",\"tags\":\"beacons beacon_trigger\","
                + "\"stops\":[101],\"i18n\":{\"en\":{\"title\":\"Old town\"}}}"));
        // Section type 2 with media 221; its title "A film" is the text the test later expects
        // inside the popup.
        store.put_version(new JSONObject("{\"id\":101,\"version_id\":1,\"type\":\"stop\",\"name\":\"stop\",\"tags\":\"\",\"code\":\"7\",\"location\":\"\","
                + "\"i18n\":{\"en\":{\"title\":\"The Fountain\",\"sections\":[{\"type\":2,\"media\":221,\"title\":\"A film\",\"images\":[]}]}}}"));
        // "refs":[101] ties the beacon to the stop, and major 1 and minor 2 must match the
        // simulated IBeacon built below.
        store.put_version(new JSONObject("{\"id\":500,\"version_id\":1,\"type\":\"beacon\",\"name\":\"b\",\"tags\":\"\","
                + "\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2,\"refs\":[101]}"));
        // Finished before the loader starts, so the loader sees all three records.
        store.finish();
        // As AutourApp.onInit registers it: the tour's stop views look for ads.
        Datastore.registerTypeNameOverride("am_advert", new TypeReference<AMAdModel>() {});
        // The current application is set from a minimal JSON node carrying only an id of 1.
        Application.setCurrent(new ObjectMapper().readTree("{\"id\":1}"));
        // Started last, once the store, the type override and the current application are in
        // place.
        LoaderTestSupport.start(new LoaderMediator());
        // Bluetooth LE allowed and on, and the stop's beacon heard about 2 m away.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // The feature flag and the enabled adapter are both set here; BeaconTourTest shows that
        // leaving either one unset puts the near-me error up instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Uuid, major 1 and minor 2 match beacon record 500.
        final IBeacon heard = new IBeacon(UUID, 1, 2, -59, -65);
        // The simulator is held statically by IBeaconManager, which is why tearDown sets it back
        // to null.
        IBeaconManager.setBeaconSimulator(new BeaconSimulator() {
            @Override public List<IBeacon> getBeacons() { return Collections.singletonList(heard); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Cleared first so that no later test in the process sees this beacon.
        IBeaconManager.setBeaconSimulator(null);
        LoaderTestSupport.finish();
        Datastore.stop();
    }

    @Test
    public void nearBeaconPopsUpItsStopsVideo() throws Exception {
        // The extra is passed as a long, 100L, the tour's id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourActivity.class).putExtra(TourActivity.EXTRA_TOURID, 100L);
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
        // The beacon readings reach the popups on the tour screen's refresh, 2 s after it starts.
        ViewGroup popups = (ViewGroup) tour.findViewById(R.id.views_container);
        // Runs the app in 200 ms steps, at most 30 of them (6 s), and stops as soon as a popup
        // appears, which covers the 2 s refresh.
        for (int i = 0; i < 30 && popups.getChildCount() == 0; i++)
            AppRunner.idle(200);
        // Exactly one popup, for the single beacon heard.
        assertEquals(1, popups.getChildCount());
        LocationVideoPopupView popup = (LocationVideoPopupView) popups.getChildAt(0);
        assertEquals(101L, popup.getStopId());
        // The visible texts are also the failure message, so a miss shows what the popup did
        // contain.
        assertTrue(AppRunner.visibleTexts(popup).toString(), AppRunner.visibleTexts(popup).toString().contains("A film"));
        popup.findViewById(R.id.video_view).performClick();
        // The intent started by the tap on the video.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(StopActivity.class.getName(), started.getComponent().getClassName());
        // With 0 as the default, a missing extra fails this check rather than passing.
        assertEquals(101L, started.getLongExtra(StopActivity.EXTRA_STOPID, 0));
    }
}
