package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.AppRunner;

import contentserver.ContentServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a rental device the scrapbook is shared by e-mail: the kiosk form takes only an address,
 * which goes up to the share server in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskShareJobsTest extends ScrapbookJobsBase {

    @Test
    public void kioskEmailIsCheckedAndUploaded() throws Exception {
        // The sample content with the application's rental flag set.
        Path content = Files.createTempDirectory("rental");
        Path from = Paths.get("stubs/content");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                if (!Files.isDirectory(path))
                    Files.copy(path, Files.createDirectories(content.resolve(from.relativize(path)).getParent())
                            .resolve(path.getFileName()));
        }
        Path application = content.resolve("application.json");
        Files.write(application, new JSONObject(new String(Files.readAllBytes(application), StandardCharsets.UTF_8))
                .put("rental", true).toString().getBytes(StandardCharsets.UTF_8));
        server = AppRunner.startServer(content.toString());

        ScrapbookActivity scrapbook = navigate(home(), "scrapbook", ScrapbookActivity.class);
        labelled(scrapbook, "Share").performClick();
        ScrapbookKioskShareActivity kiosk = AppRunner.runUntil(ScrapbookKioskShareActivity.class, 5000);
        assertNotNull("kiosk e-mail form", kiosk);
        type(kiosk, R.id.shareEmail, "ann", EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.shareEmailErrorIcon).getVisibility());
        assertFalse(kiosk.findViewById(R.id.sendButton).isEnabled());
        type(kiosk, R.id.shareEmail, "ann@example.org", EditorInfo.IME_ACTION_DONE);
        kiosk.findViewById(R.id.sendButton).performClick();
        shadowOf(scrapbook).receiveResult(kiosk.getIntent(), shadowOf(kiosk).getResultCode(), shadowOf(kiosk).getResultIntent());
        AppRunner.idle(1500);

        assertEquals(1, server.received.get("/api/email").size());
        assertEquals("ann@example.org", decoded(server.received.get("/api/email").get(0)).replaceFirst("^.*email=([^&]*).*$", "$1"));

        // A send while the share server is unreachable stays queued and goes up with the next one.
        int port = server.getPort();
        server.stop();
        sendByKiosk(scrapbook, "bob@example.org");
        server = new ContentServer(content.toFile());
        server.start(port);
        sendByKiosk(scrapbook, "cy@example.org");

        assertNotNull("e-mails sent after the failed one", server.received.get("/api/email"));
        assertEquals(2, server.received.get("/api/email").size());
        // The queue is a set, so the two may go up in either order.
        String sent = decoded(server.received.get("/api/email").toString());
        assertTrue(sent, sent.contains("email=bob@example.org") && sent.contains("email=cy@example.org"));
    }

    /** Opens the kiosk form from the scrapbook, sends the address and hands the result back. */
    private static void sendByKiosk(ScrapbookActivity scrapbook, String address) throws Exception {
        labelled(scrapbook, "Share").performClick();
        ScrapbookKioskShareActivity kiosk = AppRunner.runUntil(ScrapbookKioskShareActivity.class, 5000);
        type(kiosk, R.id.shareEmail, address, EditorInfo.IME_ACTION_DONE);
        kiosk.findViewById(R.id.sendButton).performClick();
        shadowOf(scrapbook).receiveResult(kiosk.getIntent(), shadowOf(kiosk).getResultCode(), shadowOf(kiosk).getResultIntent());
        AppRunner.idle(1500);
    }
}
