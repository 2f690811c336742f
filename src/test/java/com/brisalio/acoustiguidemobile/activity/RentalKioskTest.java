/*
 * Launches the app as a rental kiosk and checks four things. The language splash lists two
 * languages, and picking French opens a French home screen. Back does not leave that screen.
 * Plugging in the charger resets the app. Content comes from a SampleCopy with the rental and
 * cache_all flags set, plus a rental_header file model. The app's System.exit is caught by a
 * security manager that throws, so the test can check the exit status, then put the earlier
 * manager back.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.brisalio.autour.AppRunner;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApp;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A rental kiosk (server flags rental and cache_all, a rental_header image in the content): its
 * language splash, the home screen Back can't leave, and the reset when the device is plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class RentalKioskTest {
    /**
     * Made anew in setUp and its server stopped in tearDown.
     */
    private SampleCopy sample;

    @Before
    public void setUp() throws Exception {
        sample = new SampleCopy(Map.of("rental", true, "cache_all", true));
        // File model 250, its bytes copied from the sample's home-header.png.
        sample.addFile(250, "rental_header.png", "home-header.png");
    }

    @After
    public void tearDown() {
        sample.stop();
    }

    /** Refuses System.exit, which the reset calls after setting the alarm that relaunches the app. */
    @SuppressWarnings("removal")
    private static class NoExit extends SecurityManager {
        /**
         * Lets every other check pass, so that installing this manager, and later restoring the
         * earlier one, is not refused.
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The message carries the status, e.g. "exit 0", which the test asserts.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void kioskStartsOnItsSplashAndResetsWhenPluggedIn() throws Exception {
        AppRunner.launch();
        RentalActivity rental = AppRunner.runUntil(RentalActivity.class, 60000);
        assertNotNull(rental);
        assertEquals(List.of("English", "Fran\u00e7ais"), AppRunner.visibleTexts(rental.getWindow().getDecorView()));
        // The French choice is found by its tag, "fr".
        rental.getWindow().getDecorView().findViewWithTag("fr").performClick();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 10000);
        assertTrue(AppRunner.visibleTexts(home.getWindow().getDecorView()).contains("\u200eLes incontournables du mus\u00e9e"));
        // Back can't leave the kiosk's home screen.
        home.onBackPressed();
        // Back is pressed, yet the home screen does not finish.
        assertFalse(home.isFinishing());

        // Put on the charger: the app sets an alarm that starts it afresh, then ends its process.
        Context app = RuntimeEnvironment.getApplication();
        // An unplugged state (EXTRA_PLUGGED 0) is broadcast first, before exit is blocked, so the
        // AC broadcast below follows an unplugged one.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(Looper.getMainLooper()).idle();
        SecurityManager before = System.getSecurityManager();
        try {
            // On a JVM where a security manager cannot be installed, this throws
            // UnsupportedOperationException and the test is skipped, not failed.
            System.setSecurityManager(new NoExit());
        } catch (UnsupportedOperationException e) {
            Assume.assumeNoException(e);
        }
        try {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the app never called System.exit.
            fail("the process goes on");
        } catch (SecurityException e) {
            // The app ends its process with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored whether or not the exit came.
            System.setSecurityManager(before);
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent holds the intent that will start the app afresh.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Autour.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(AutourApp.IS_RESTART, false));
        // The splash flag is cleared by the reset, so the restarted kiosk shows its language
        // splash again.
        assertFalse(RentalActivity.hasShownRentalSplash());
    }
}
