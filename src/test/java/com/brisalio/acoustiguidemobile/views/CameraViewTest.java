/*
 * setUp builds a small store: tour 100 lists stop 101, which has code "7", and the snapshot also
 * holds file 201. tearDown stops the Datastore so the next test starts over. One test feeds
 * CameraView a generated QR frame and polls for the screen it opens. The other asks
 * AutourApp.getStopsForUri directly about stop-code, foreign-scheme and web links.
 */
package com.brisalio.acoustiguidemobile.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * QR links resolved to stops: the scanner decodes a preview frame and opens the stop of a stop
 * link; stop-code links find stops by code; links of another site or scheme find nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    /**
     * The side of the square frame in pixels. 240 gives a frame of 240 * 240 * 3 / 2 = 86400
     * bytes, and the camera's preview size is set to the same value.
     */
    private static final int SIZE = 240;

    @Before
    public void setUp() throws Exception {
        // true gives the snapshot the "premium" tag list. The snapshot lists models 100 and 101
        // and file 201, and the returned store takes their versions.
        Datastore store = LoaderTestSupport.openStore(true, new long[] { 100, 101 }, 201);
        // The tour lists stop 101, which is why the scan test expects TourId 100 next to StopId
        // 101.
        store.put_version(new JSONObject("{\"id\":100,\"version_id\":1,\"type\":\"tour\",\"name\":\"t\",\"tags\":\"\","
                + "\"stops\":[101],\"i18n\":{\"en\":{\"title\":\"Old town\"}}}"));
        store.put_version(new JSONObject("{\"id\":101,\"version_id\":1,\"type\":\"stop\",\"name\":\"s\",\"tags\":\"\","
                + "\"code\":\"7\",\"stop_type\":\"\",\"i18n\":{\"en\":{\"title\":\"The Fountain\",\"sections\":[]}}}"));
        store.finish();
    }

    @After
    public void tearDown() {
        Datastore.stop();
    }

    @Test
    public void scannedStopLinkOpensItsStop() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView cameraView = new CameraView(activity, null);
        activity.setContentView(cameraView);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);

        cameraView.onPreviewFrame(AppRunner.qrFrame("x-autour-sample://stop/101", SIZE), camera);
        Intent started = null;
        // Polls up to 500 times with 10 ms sleeps, about five seconds. If nothing starts, started
        // stays null and the first assertion throws NullPointerException.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(StopActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getLongExtra("StopId", 0));
        assertEquals(100, started.getLongExtra("TourId", 0));
    }

    @Test
    public void codeLinkFindsStopsAndForeignLinksNone() {
        // "/7" resolves through stop 101's code "7". The next three links (an unknown code,
        // another site's scheme and a web URL) each yield an empty list.
        assertEquals(101, AutourApp.getStopsForUri("x-autour-sample://stop-code/7").get(0).uid);
        assertTrue(AutourApp.getStopsForUri("x-autour-sample://stop-code/9").isEmpty());
        assertTrue(AutourApp.getStopsForUri("x-autour-othersite://stop/101").isEmpty());
        assertTrue(AutourApp.getStopsForUri("https://example.org/stop/101").isEmpty());
    }
}
