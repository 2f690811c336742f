/*
 * Runs the whole app up to its home screen against a local content server before each test, then
 * exercises DownloadSet and the local web server on the storage that start-up left. tearDown stops
 * the server, the Datastore and the loader support, so each test begins from fresh storage. The
 * download test stops the server to see a set report failure, then restarts it on the same port to
 * see the set complete on a second queue. The web server test binds a free port and checks what
 * the static path serves.
 */
package com.brisalio.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;

import contentserver.ContentServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network classes on the app's own started state: a bundle downloaded from the content
 * stand-in, and the local web server that HtmlActivity reads its pages from.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Replaced mid-test by a new server on the same port, so tearDown stops whichever one is
     * current.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startServer();
        AppRunner.launch();
        assertNotNull("home", AppRunner.runUntil(HomeActivity.class, 60000));
    }

    @After
    public void tearDown() {
        server.stop();
        // The next test starts the app afresh, on its own storage.
        Datastore.stop();
        LoaderTestSupport.finish();
    }

    private static boolean waitFor(DownloadSet set) throws InterruptedException {
        // An array, because the listener lambda can only capture effectively final locals yet must
        // set the flag.
        final boolean[] done = new boolean[1];
        set.setOnDownloadCompleteListener(() -> done[0] = true);
        set.queueDownloads();
        // Polls up to 200 times at 50 ms, about ten seconds; false means the listener never fired.
        for (int i = 0; i < 200 && !done[0]; i++)
            Thread.sleep(50);
        return done[0];
    }

    @Test
    public void bundleDownloadFailsWithoutTheServerThenFetchesModelsAndFiles() throws Exception {
        // The optional garden bundle: its files aren't fetched at start. One file's model isn't stored either.
        Bundle garden = TourDownloader.bundlesForTour(300, "en").get(0);
        // Removes stored file 401, version 1, so the set has something to fetch; the assertion
        // fails if it was not stored.
        assertTrue(Datastore.delete_file(401, 1));
        SQLiteDatabase db = Datastore.newConnection();
        // Also drops the file's row in the version table, so its model must be fetched again too.
        db.delete("version", "id = ? AND version_id = ?", new String[] { "401", "1" });
        db.close();
        DownloadSet set = DownloadSet.fromBundle(garden, true, "en");
        // A positive size shows the set found missing content before any download.
        assertTrue(set.getDownloadSize() > 0);
        assertFalse(set.isDownloadComplete());

        int port = server.getPort();
        // The port is kept so the restarted server listens where the first one did.
        server.stop();
        // The listener fires on failure too, so true here only means the attempt ended;
        // hasDownloadFailed tells how.
        assertTrue(waitFor(set));
        assertTrue(set.hasDownloadFailed());
        assertFalse(set.isDownloadComplete());

        server = new ContentServer(new File("stubs/content"));
        server.start(port);
        // Queuing the same set again retries it against the restarted server.
        assertTrue(waitFor(set));
        assertTrue(set.isDownloadComplete());
        assertEquals(1.0, set.getDownloadRatio(), 0.0);
        assertEquals("rose-garden.png", Datastore.get_file(401).name);
        // Each stored file must match its source in stubs/content byte for byte.
        for (String name : new String[] { "rose-garden.png", "rose-garden.mp3", "fountain.png", "fountain.mp3" })
            assertArrayEquals(name, Files.readAllBytes(new File("stubs/content/bundles/garden/files/" + name).toPath()),
                    Files.readAllBytes(Datastore.getFile(name).toPath()));
    }

    @Test
    public void webServerServesStoredFilesByNameAndNothingElse() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket at once frees it for the web
        // server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TristanWebServer web = new TristanWebServer(port);
        // Requests under the static prefix go to the file delegate; no delegate is added for any
        // other prefix.
        web.addDelegateWithPathPattern("static", new FileRequestServerDelegate());
        web.start();
        try {
            HttpURLConnection page = open(port, "/static/about.html");
            assertEquals(200, page.getResponseCode());
            assertEquals("text/html", page.getContentType());
            assertArrayEquals(Files.readAllBytes(new File("stubs/content/bundles/core/files/about.html").toPath()),
                    page.getInputStream().readAllBytes());
            // Both an unknown name and an unregistered prefix give 404.
            assertEquals(404, open(port, "/static/missing.html").getResponseCode());
            assertEquals(404, open(port, "/other/about.html").getResponseCode());
        } finally {
            web.stop();
        }
    }

    private static HttpURLConnection open(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }
}
