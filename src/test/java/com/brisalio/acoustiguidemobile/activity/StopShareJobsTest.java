/*
 * Tests sharing from stops opened by scanning a stop link on the home screen. The tests use
 * ScrapbookJobsBase's scan, home, views, labelled and takePhoto helpers and its server field. In
 * the first test the in-app photo ends in a chooser that wraps a JPEG send intent. In the second,
 * with the scrapbook off, the photo comes from an external camera app that is stubbed in the
 * package manager. In the third, a photo-point stop hides its share button and finishes itself
 * when its photo button is tapped.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.ShareButton;
import com.brisalio.autour.AppRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stops found by their QR codes on the home screen's scanner: one shared with a photo taken for
 * it, and a photo point, which gives its place to the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class StopShareJobsTest extends ScrapbookJobsBase {

    @Test
    public void scannedStopIsSharedWithAPhoto() throws Exception {
        // Each test starts the server itself and stores it in the base class's field.
        server = AppRunner.startServer();
        // The scanned link names stop 101.
        scan(home(), "x-autour-sample://stop/101");
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertNotNull("stop screen", stop);
        assertEquals(101, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));
        stop.findViewById(R.id.share).performClick();
        // The share dialog's buttons are matched by visible label, and each ShareButton that shows
        // "Take a photo" is clicked.
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (view instanceof ShareButton && AppRunner.visibleTexts(view).contains("Take a photo"))
                view.performClick();
        AppRunner.idle(1000);
        // takePhoto comes from ScrapbookJobsBase and completes the photo in the app's own camera
        // screen.
        takePhoto();

        // The share is started from the application context, so it is read from the application's
        // shadow.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the photo.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // The stream URI's path must point at a file that is not empty.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void photoFromTheSystemCameraIsShared() throws Exception {
        // The scrapbook is off (as the developer panel sets it), so "Take a photo" opens the
        // device's camera app, which answers OK with an empty result, as most camera apps do.
        AMConfig.overrideProperty(AMConfig.SCRAPBOOK_ENABLED, false);
        try {
            // This describes a camera activity for ACTION_IMAGE_CAPTURE, so the app finds a camera
            // app to start.
            ResolveInfo cameraApp = new ResolveInfo();
            cameraApp.activityInfo = new ActivityInfo();
            cameraApp.activityInfo.packageName = "com.example.camera";
            cameraApp.activityInfo.name = "com.example.camera.Capture";
            // The resolve info is registered before the app starts, so the stop's share flow sees
            // it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
            server = AppRunner.startServer();
            scan(home(), "x-autour-sample://stop/101");
            StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
            assertNotNull("stop screen", stop);
            stop.findViewById(R.id.share).performClick();
            for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                if (view instanceof ShareButton && AppRunner.visibleTexts(view).contains("Take a photo"))
                    view.performClick();
            AppRunner.idle(1000);
            // The capture intent is started for a result from the stop activity itself.
            Intent capture = shadowOf(stop).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            // The OK result carries an intent with no extras and no data.
            shadowOf(stop).receiveResult(capture, Activity.RESULT_OK, new Intent());

            // On this path the send intent is started directly rather than inside a chooser.
            Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // Receiving the camera result leaves the stop screen open.
            assertFalse(stop.isFinishing());
        } finally {
            // The override is cleared even when an assertion above fails.
            AMConfig.overrideProperty(AMConfig.SCRAPBOOK_ENABLED, null);
        }
    }

    @Test
    public void photoPointOpensTheCameraInPlaceOfTheStop() throws Exception {
        server = AppRunner.startServer();
        scan(home(), "x-autour-sample://stop/105");
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertNotNull("photo point", stop);
        // A photo point has no share button.
        assertEquals(View.GONE, stop.findViewById(R.id.share).getVisibility());
        labelled(stop, "Take a photo").performClick();
        // The stop finishes so that the camera takes its place.
        assertTrue(stop.isFinishing());
        // The photo is then taken with the base class's helper.
        takePhoto();
    }
}
