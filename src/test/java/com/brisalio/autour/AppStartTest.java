package com.brisalio.autour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.db.Datastore;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The first start: the loader fetches the sample content from the stand-in and the home screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartDownloadsTheContentAndShowsTheHomeCards() throws Exception {
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 120000);
        assertNotNull("home screen", home);
        // Both tours are stored, with the required bundle's files on disk.
        assertNotNull(Datastore.getTour(100));
        assertNotNull(Datastore.getTour(300));
        assertTrue(Datastore.getFile(211).exists());
        assertTrue(AppRunner.visibleTexts(home.getWindow().getDecorView()).toString().contains("Museum highlights"));
    }
}
