package com.brisalio.autour.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The loader's dialogs on a first start without auto_update, against a copy of the sample content
 * served as two packs: the admin pack choice, the disk check, the download confirmation with its
 * size, the progress, and the retry after a download that failed three times.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderDialogsTest {

    @Test
    public void firstStartAsksForPackSpaceAndConfirmationAndRetriesAFailedDownload() throws Exception {
        Path content = Files.createTempDirectory("content");
        Path source = new File("stubs/content").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, content.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path app = content.resolve("application.json");
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("\"auto_update\": true",
                "\"auto_update\": false, \"packs\": [{\"name\": \"production\", \"title\": \"Production\"}, {\"name\": \"staging\", \"title\": \"Staging\"}]")
                .getBytes(StandardCharsets.UTF_8));
        // The server can't send the video at first.
        Path video = content.resolve("bundles/core/files/great-gallery.mp4");
        Path aside = content.resolve("great-gallery.mp4");
        Files.move(video, aside);
        ContentServer server = AppRunner.startServer(content.toString());
        try {
            AppRunner.launch();
            File files = RuntimeEnvironment.getApplication().getFilesDir();
            ShadowStatFs.registerStats(files, 100, 10, 10);
            answer("Production", "Staging");
            answer("not enough space", "OK");
            // The content is still incomplete: the loader asks again, from the language on.
            answer("Choose a language.", "English");
            ShadowStatFs.registerStats(files, 1 << 20, 1 << 19, 1 << 19);
            answer("Production", "Staging");
            answer("An update of", "Yes");
            assertTrue(AppRunner.dialogTexts().toString(), AppRunner.dialogTexts().contains("Download"));
            // Three attempts fail; the server has the video again when the user retries.
            for (int i = 0; i < 100 && !AppRunner.dialogTexts().toString().contains("Try again?"); i++)
                AppRunner.idle(100);
            Files.move(aside, video);
            answer("The download stopped. Try again?", "Yes");

            assertNotNull(AppRunner.runUntil(HomeActivity.class, 60000));
            assertEquals("staging", Pack.activePack().name);
            assertTrue(Datastore.getFile(221).exists());
        } finally {
            server.stop();
        }
    }

    /** Waits for the loader's dialog that shows the text, then clicks the button. */
    private static void answer(String text, String button) throws Exception {
        for (int i = 0; i < 100 && !AppRunner.dialogTexts().toString().contains(text); i++)
            AppRunner.idle(100);
        assertTrue(AppRunner.dialogTexts() + " has no " + text, AppRunner.dialogTexts().toString().contains(text));
        assertTrue(AppRunner.clickInDialog(button));
        AppRunner.idle(100);
    }
}
