/*
 * Runs the download of tour 300 from start to end. The test launches the app against a local
 * content server, checks that the tour still needs downloading, opens its overview from the home
 * carousel, and confirms the download dialog. It then waits for the overview to finish and hands
 * the overview's result back to the home screen, which opens the tour screen. The server is
 * stopped in finally, whatever the outcome.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.db.Datastore;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The optional garden tour, downloaded from its home card through the tour overview. */
@RunWith(RobolectricTestRunner.class)
public class TourDownloadTest {

    @Test
    public void gardenTourDownloadsFromItsHomeCardAndOpens() throws Exception {
        ContentServer server = AppRunner.startServer();
        try {
            AppRunner.launch();
            HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
            assertNotNull(home);
            // Before any download, tour 300 is marked as needing one.
            assertTrue(TourData.isTourNeedDownload(Datastore.getTour(300)));

            // openOverview finds the card on the home carousel by its visible title.
            TourIntroActivity intro = TourJobsTest.openOverview(home, "Garden walk");
            assertNotNull(intro);
            // The stop buttons wait for the download; the play button offers it with its size.
            assertTrue(AppRunner.visibleTexts(intro.findViewById(R.id.buttons_container)).contains("Download this tour"));

            intro.findViewById(R.id.container).performClick();
            AppRunner.idle(300);
            // The dialog text includes the tour's size in parentheses after the label.
            assertTrue(AppRunner.dialogTexts().toString().contains("Download this tour ("));
            assertTrue(AppRunner.clickInDialog("Yes"));
            // The loop polls for up to 100 × 100 ms of idle time while the download runs and the
            // overview finishes.
            for (int i = 0; i < 100 && !intro.isFinishing(); i++)
                AppRunner.idle(100);

            // The overview closes with the download result, and home opens the tour.
            assertTrue(intro.isFinishing());
            Intent result = shadowOf(intro).getResultIntent();
            // The result extra is 1 after the download; a missing extra would read as the default
            // 0.
            assertEquals(1, result.getIntExtra(TourIntroActivity.DOWNLOAD_RESULT, 0));
            assertFalse(TourData.isTourNeedDownload(Datastore.getTour(300)));
            // File 411 is on disk once the download is done.
            assertTrue(Datastore.getFile(411).exists());
            // The result is delivered to home by hand, with the overview's own intent as the
            // request, which makes home start TourActivity.
            shadowOf(home).receiveResult(intro.getIntent(), Activity.RESULT_OK, result);
            TourActivity tour = AppRunner.runUntil(TourActivity.class, 5000);
            assertNotNull(tour);
            assertTrue(AppRunner.visibleTexts(tour.getWindow().getDecorView()).toString().contains("Rose garden"));
        } finally {
            server.stop();
        }
    }
}
