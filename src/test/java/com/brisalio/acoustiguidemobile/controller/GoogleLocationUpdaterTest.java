/*
 * Drives GoogleLocationUpdater against Robolectric's shadow location manager. The test supplies
 * fixes and switches providers off, then checks what reaches a delegate and what the updater
 * reports as available. With providers off, it checks that the updater opens the location settings
 * for a result and becomes available only after a RESULT_OK answer.
 */
package com.brisalio.acoustiguidemobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleLocationUpdaterTest {

    private Activity activity;
    private ShadowLocationManager locations;
    /**
     * Every location delivered to the delegate, in arrival order.
     */
    private final List<Location> heard = new ArrayList<>();
    private final ILocationUpdater.Delegate delegate = new ILocationUpdater.Delegate() {
        @Override public void onLocationChanged(Location location) { heard.add(location); }
        @Override public void onLocationAvailabilityChanged(ILocationUpdater updater) { }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow lets the test inject fixes and enable or disable providers.
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Each fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void settingsOnGivesTheLastFixThenUpdates() {
        // The fix is injected before the updater is built, so a last known location already exists
        // when it starts.
        locations.simulateLocation(fix(48.85, 2.35));
        GoogleLocationUpdater updater = new GoogleLocationUpdater(activity);
        updater.addDelegate(delegate);
        updater.onStart();
        // Idling the main looper runs the callbacks posted during onStart.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(updater.isLocationAvailable());
        assertEquals(48.85, heard.get(0).getLatitude(), 1e-9);

        locations.simulateLocation(fix(48.86, 2.36));
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the last entry, since earlier fixes may appear more than once in the list.
        assertEquals(48.86, heard.get(heard.size() - 1).getLatitude(), 1e-9);

        // Stopping clears availability, so no last location is given.
        updater.onStop();
        assertEquals(null, updater.getLastLocation());
    }

    @Test
    public void settingsOffAskTheUserAndOnlyOkMakesLocationAvailable() {
        // Both providers are off, so no source of location remains.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GoogleLocationUpdater updater = new GoogleLocationUpdater(activity);
        updater.onStart();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(updater.isLocationAvailable());
        // Takes and removes the next activity started for a result. It returns null if none was
        // started.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertEquals(GoogleLocationUpdater.REQUEST_LOCATION, asked.requestCode);

        // A cancelled answer must leave location unavailable.
        updater.onActivityResult(GoogleLocationUpdater.REQUEST_LOCATION, Activity.RESULT_CANCELED, null);
        assertFalse(updater.isLocationAvailable());
        updater.onActivityResult(GoogleLocationUpdater.REQUEST_LOCATION, Activity.RESULT_OK, null);
        assertTrue(updater.isLocationAvailable());
    }
}
