package com.brisalio.autour;

import static org.junit.Assert.assertNotNull;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** A second start verifies the stored content and starts without the content server. */
@RunWith(RobolectricTestRunner.class)
public class AppRestartTest {
    @Test
    public void secondStartUsesTheStoredContent() throws Exception {
        ContentServer server = AppRunner.startServer();
        HomeActivity home;
        try {
            AppRunner.launch();
            home = AppRunner.runUntil(HomeActivity.class, 120000);
            assertNotNull("first start", home);
        } finally {
            // In finally, so a failed first start doesn't leave the server's port held.
            server.stop();
        }
        home.finish();
        AppRunner.idle(1000);

        AppRunner.launch();
        assertNotNull("second start, server down", AppRunner.runUntil(HomeActivity.class, 120000));
    }
}
