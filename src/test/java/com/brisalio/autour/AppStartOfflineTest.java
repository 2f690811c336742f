package com.brisalio.autour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** With the content server down on the first start, the loader reports the failure and retries. */
@RunWith(RobolectricTestRunner.class)
public class AppStartOfflineTest {
    @Test
    public void failureDialogThenRetryReachesHome() throws Exception {
        AppRunner.startServer().stop(); // the settings point at a port where nothing answers
        AppRunner.launch();
        AppRunner.idle(3000);
        assertTrue(AppRunner.dialogTexts().toString(), AppRunner.dialogTexts().toString().contains(S.DOWNLOAD_FAILED()));

        ContentServer server = AppRunner.startServer();
        try {
            assertTrue(AppRunner.clickInDialog(S.LABEL_OK()));
            assertNotNull(AppRunner.runUntil(HomeActivity.class, 120000));
        } finally {
            server.stop();
        }
    }
}
