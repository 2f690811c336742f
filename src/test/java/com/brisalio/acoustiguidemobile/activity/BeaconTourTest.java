/*
 * Checks the near-me side of a tour tagged only "beacons", whose one stop has no sections. Setup
 * stores the tour, the stop and a beacon record and grants the Bluetooth permissions, but it
 * leaves the LE feature, the adapter state and the simulator to each test. start() builds the tour
 * screen and runs the main looper for 3 s of app time. The screen's private fields are then read
 * by reflection: the near-me error overlay and its title, and the map of ranged beacons. The three
 * tests differ only in what they set up before start(): no LE, LE with the adapter off, and LE on
 * with a simulated beacon.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.simulator.BeaconSimulator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
 * A beacon tour: without Bluetooth LE or with Bluetooth off, near-me says why; otherwise the
 * beacons ranged are kept by their "uuid-major-minor" identifier with their distance.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTourTest {
    /**
     * Used both in the stored beacon record and in the simulated beacon, and again as the start of
     * the distance map's key.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    @Before
    public void setUp() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The ids passed are those of the three records stored next.
        Datastore store = LoaderTestSupport.openStore(false, new long[] { 100, 101, 500 });
        store.put_version(new JSONObject("{\"id\":100,\"version_id\":1,\"type\":\"tour\",\"name\":\"tour-1\",\"tags\":\"beacons\","
                + "\"stops\":[101],\"i18n\":{\"en\":{\"title\":\"Old town\"}}}"));
        // The empty sections list leaves the stop with nothing to pop up; only ranging is checked
        // here.
        store.put_version(new JSONObject("{\"id\":101,\"version_id\":1,\"type\":\"stop\",\"name\":\"stop\",\"tags\":\"\",\"code\":\"7\","
                + "\"location\":\"\",\"i18n\":{\"en\":{\"title\":\"The Fountain\",\"sections\":[]}}}"));
        // Major 1 and minor 2 match the simulated beacon in rangedBeaconsAreKeptWithTheirDistance.
        store.put_version(new JSONObject("{\"id\":500,\"version_id\":1,\"type\":\"beacon\",\"name\":\"b\",\"tags\":\"\","
                + "\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2,\"refs\":[101]}"));
        // Finished before the loader is started at the end of setup.
        store.finish();
        // As AutourApp.onInit registers it: the stop views look for ads.
        Datastore.registerTypeNameOverride("am_advert", new TypeReference<AMAdModel>() {});
        // The current application is set from a minimal JSON node carrying only an id of 1.
        Application.setCurrent(new ObjectMapper().readTree("{\"id\":1}"));
        // Only the permissions are granted here; the LE feature flag and the adapter state are set
        // per test, so the first test runs without setting the feature.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        LoaderTestSupport.start(new LoaderMediator());
    }

    @After
    public void tearDown() throws Exception {
        // The simulator is static on IBeaconManager; resetting it keeps the ranging test's beacon
        // out of later tests.
        IBeaconManager.setBeaconSimulator(null);
        LoaderTestSupport.finish();
        Datastore.stop();
    }

    /**
     * Shared launcher, called only after a test has set up the Bluetooth state it needs.
     */
    private static TourActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourActivity.class).putExtra(TourActivity.EXTRA_TOURID, 100L);
        TourActivity activity = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
        // Idling 3 s of main-looper time lets work scheduled in that span run, such as the refresh
        // the popup test waits 2 s for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private static View nearMeErrorOverlay(TourActivity activity) throws Exception {
        // Reads the field by its declared name, so renaming it in TourActivity makes this throw
        // NoSuchFieldException.
        Field field = TourActivity.class.getDeclaredField("nearMeErrorOverlay");
        field.setAccessible(true);
        return (View) field.get(activity);
    }

    /**
     * Returns the overlay's title text, for comparison with a string resource.
     */
    private static String nearMeError(TourActivity activity) throws Exception {
        View overlay = nearMeErrorOverlay(activity);
        // Fails at once when the overlay is gone, so an old title in a hidden overlay can't match.
        assertNotEquals(View.GONE, overlay.getVisibility());
        return ((TextView) overlay.findViewById(R.id.nearMeErrorTitle)).getText().toString();
    }

    @Test
    public void withoutBluetoothLeNearMeSaysUnsupported() throws Exception {
        // The LE feature is not set in this test, and the expected title is the unsupported one.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.BLUETOOTH_UNSUPPORTED_TITLE), nearMeError(start()));
    }

    @Test
    public void withBluetoothOffNearMeAsksToTurnItOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // LE is present but the adapter is off, which should bring the disabled title rather than
        // the unsupported one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.BLUETOOTH_DISABLED_TITLE), nearMeError(start()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rangedBeaconsAreKeptWithTheirDistance() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Uuid, major 1 and minor 2 match beacon record 500.
        final IBeacon heard = new IBeacon(UUID, 1, 2, -59, -65);
        IBeaconManager.setBeaconSimulator(new BeaconSimulator() {
            @Override public List<IBeacon> getBeacons() { return Collections.singletonList(heard); }
        });
        // Started only after the simulator is in place, so the 3 s idle inside start() includes
        // ranging.
        TourActivity activity = start();

        Field field = TourActivity.class.getDeclaredField("beaconDistances");
        field.setAccessible(true);
        // Unchecked cast: the map's key and value types are taken from how this test reads it.
        Map<String, TourActivity.BeaconDistance> distances = (Map<String, TourActivity.BeaconDistance>) field.get(activity);
        // The key is uuid, major and minor joined by hyphens, for example UUID + "-1-2" for major
        // 1 and minor 2.
        TourActivity.BeaconDistance d = distances.get(UUID + "-1-2");
        // The stored distance must equal the beacon's own getAccuracy() value, to within 1e-9.
        assertEquals(heard.getAccuracy(), d.distance, 1e-9);
        // With ranging working, the error overlay is GONE.
        assertEquals(View.GONE, nearMeErrorOverlay(activity).getVisibility());
    }
}
