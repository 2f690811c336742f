/*
 * Runs the app against the sample content server and feeds the scanner's camera view one frame
 * carrying a QR code for stop 301. From there it follows the flow: the download screen for the
 * garden tour, its confirm dialog and the download, the result intent, and that result handed back
 * to the scanner, which opens the tour. The server is stopped in a finally block, so a failed
 * assertion doesn't leave it running for the next test.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.CameraView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.db.Datastore;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plain download screen: a scanned stop of the garden tour, which isn't downloaded, opens it;
 * the tour downloads from its button and the scanner then opens the tour.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Preview side in pixels, used both for the camera's preview size and for the generated frame,
     * so the frame has the size the camera reports.
     */
    private static final int SIZE = 240;

    @Test
    public void scannedStopOfAnOptionalTourDownloadsItOnItsScreen() throws Exception {
        // Started before launch, since the app loads the sample content from it.
        ContentServer server = AppRunner.startServer();
        try {
            AppRunner.launch();
            HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
            assertNotNull(home);
            // The camera navigation button's screen.
            QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, new Intent(home, QRCodeActivity.class)).setup().get();
            // The opened camera, with its preview size set, is the one passed along with the
            // frame.
            Camera camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(SIZE, SIZE);
            camera.setParameters(parameters);
            // The first CameraView under the scanner's window receives the frame as if the camera
            // had delivered it.
            TourJobsTest.find(scanner.getWindow().getDecorView(), CameraView.class).get(0).onPreviewFrame(AppRunner.qrFrame("x-autour-sample://stop/301", SIZE), camera);

            DownloadActivity download = AppRunner.runUntil(DownloadActivity.class, 5000);
            assertNotNull(download);
            assertTrue(AppRunner.visibleTexts(download.getWindow().getDecorView()).toString().contains("Garden walk"));
            download.findViewById(R.id.download_button).performClick();
            // Gives the confirm dialog time to show before its texts are read.
            AppRunner.idle(300);
            // The dialog texts are also the failure message; "15KB" is the size the dialog is
            // expected to state for the tour.
            assertTrue(AppRunner.dialogTexts().toString(), AppRunner.dialogTexts().toString().contains("Download this tour (15KB)?"));
            assertTrue(AppRunner.clickInDialog("Yes"));
            // Waits up to 100 steps of 100 ms for the download screen to finish after the
            // download.
            for (int i = 0; i < 100 && !download.isFinishing(); i++)
                AppRunner.idle(100);

            Intent result = shadowOf(download).getResultIntent();
            // 0 is the default, so a missing result fails.
            assertEquals(1, result.getIntExtra(DownloadActivity.DOWNLOAD_RESULT, 0));
            assertEquals(301, result.getLongExtra(DownloadActivity.EXTRA_STOPID, 0));
            // File 412 is on disk once the download has run.
            assertTrue(Datastore.getFile(412).exists());
            assertTrue(!TourData.isTourNeedDownload(Datastore.getTour(300)));
            // Hands the download screen's intent and result to the scanner as if it had come back
            // from that screen.
            shadowOf(scanner).receiveResult(download.getIntent(), Activity.RESULT_OK, result);
            TourActivity tour = AppRunner.runUntil(TourActivity.class, 5000);
            assertNotNull(tour);
            // The tour screen opens for tour 300, the garden tour.
            assertEquals(300, tour.getIntent().getLongExtra(TourActivity.EXTRA_TOURID, 0));
        } finally {
            server.stop();
        }
    }
}
