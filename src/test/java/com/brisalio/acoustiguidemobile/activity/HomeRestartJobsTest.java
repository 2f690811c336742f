/*
 * Drives the app through a local content server to check two jobs that end on a fresh home screen:
 * picking French in the language dialog, and a menu item flagged to play at the first start. Each
 * test begins by calling start, which serves a content directory, launches the app and waits for
 * the home screen. After each test, stop tears down the server, the datastore and the loader.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Datastore;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** Home jobs that start the app again: the language change, and the menu item played once at the first start. */
@RunWith(RobolectricTestRunner.class)
public class HomeRestartJobsTest {
    /**
     * Set by start and stopped after each test.
     */
    private ContentServer server;

    /**
     * Serves the given directory on the server's default port, then waits up to 60 s for the home
     * screen, failing right here if none comes.
     */
    private HomeActivity start(File content) throws Exception {
        server = new ContentServer(content);
        server.start(ContentServer.DEFAULT_PORT);
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull("home screen", home);
        return home;
    }

    /**
     * Runs after every test, even a failing one, which frees the default port for the next test's
     * start.
     */
    @After
    public void stop() {
        server.stop();
        Datastore.stop();
        LoaderTestSupport.finish();
    }

    @Test
    public void changingTheLanguageRestartsTheAppInThatLanguage() throws Exception {
        HomeActivity home = start(new File("stubs/content"));
        home.findViewById(R.id.menuBtn).performClick();
        home.findViewById(R.id.changeLanguage).performClick();
        // Lets the dialog that the menu opened come up before its entry is looked for.
        HomeJobsTest.idle();
        HomeJobsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Français").performClick();

        // Picking a language restarts the app, so the test waits for a new home screen instead of
        // reusing the old one.
        HomeActivity restarted = AppRunner.runUntil(HomeActivity.class, 60000);
        assertNotNull("home after the restart", restarted);
        assertEquals("fr", Datastore.get_language());
        assertTrue(AppRunner.visibleTexts(restarted.getWindow().getDecorView()).toString().contains("Les incontournables du musée"));
    }

    @Test
    public void theAutoplayMenuItemRunsAtTheFirstStartOnly() throws Exception {
        // The sample content, with its "Visiting hours" menu item set to play at start.
        Path copy = Files.createTempDirectory("content");
        // Copies each regular file to the same relative place under the temporary directory and
        // creates its parent folders as needed. Directories are made only as parents, so empty
        // ones are not copied.
        Path source = Paths.get("stubs/content");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(file).toString());
                if (!Files.isDirectory(file)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target);
                }
            }
        }
        Path menu = copy.resolve("bundles/core/files/assets/json/menu.json");
        String json = new String(Files.readAllBytes(menu), StandardCharsets.UTF_8);
        Files.write(menu, json.replace("\"action\": \"app://html/", "\"startup_autoplay\": true, \"action\": \"app://html/").getBytes(StandardCharsets.UTF_8));

        start(copy.toFile());
        // Robolectric's getNextStartedActivity takes the intent off its queue, so the later null
        // check sees only activities started after this one.
        Intent played = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), played.getComponent().getClassName());
        assertEquals("visiting-hours.html", played.getStringExtra(HtmlActivity.EXTRA_LOADURL));

        // The home screen made anew does not play it again.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Idles so that anything the rebuilt home screen posts has run before the queue is
        // checked.
        HomeJobsTest.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
