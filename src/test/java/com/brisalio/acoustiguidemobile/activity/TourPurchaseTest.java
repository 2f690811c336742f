/*
 * Checks buying, unlocking all and restoring from the tour overview, using the web in-app provider
 * and a local content server that serves a modified copy of the sample content. Each buy,
 * unlock-all or restore click opens the in-app browser. closeBrowser checks the URL and header,
 * closes the browser and hands its result back to the overview. Only when the server has recorded
 * a purchase for this installation token before the browser closes does the tour unlock. find and
 * findText walk the view tree so the test can locate buttons and labels by type or text.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.WebIAPState;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.TourIntroTourButton;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.Project;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Preferences;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Buying, unlocking all and restoring from the tour overview, with the web payment provider on the
 * payment routes of the content stand-in; in a copy of the sample content both tours are for sale,
 * but the server sells only the garden walk (and unlock-all).
 */
@RunWith(RobolectricTestRunner.class)
public class TourPurchaseTest {

    @Test
    public void unpaidPurchaseRestoreAndErrorKeepToursLockedUntilThePaymentServerRecordsAPurchase() throws Exception {
        // The server serves the temporary copy from paidContent. The finally block stops it, so
        // its port is released even when an assertion fails.
        ContentServer server = AppRunner.startServer(paidContent().toString());
        try {
            // A build whose in-app product provider is "web".
            Preferences.setContext(RuntimeEnvironment.getApplication());
            InAppProduct.setStateProvider(new WebIAPState());
            AppRunner.launch();
            // runUntil waits up to 60000 ms and returns null on timeout, which assertNotNull then
            // reports.
            HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
            assertNotNull(home);
            AppRunner.idle(500);

            TourIntroActivity intro = TourJobsTest.openOverview(home, "Garden walk");
            assertNotNull(intro);
            ViewGroup buttons = intro.findViewById(R.id.buttons_container);
            List<String> texts = AppRunner.visibleTexts(buttons);
            // The list of texts is the failure message, so a mismatch shows what the overview
            // actually displayed.
            assertTrue(texts.toString(), texts.containsAll(List.of("Unlock this tour", "£2.99", "Unlock all 2 tours", "£4.99", "Already purchased this?")));
            // The buttons come back in depth-first order: index 0 is the single-tour button and
            // index 1 the unlock-all button, as the "/buy/" and "/all_tours" checks below confirm.
            List<TourIntroTourButton> buyButtons = find(buttons, TourIntroTourButton.class);

            // Buying opens the payment page; leaving it unpaid leaves the tour locked.
            buyButtons.get(0).findViewById(R.id.container).performClick();
            closeBrowser(intro, "/buy/");
            // Tour 300 is the one paidContent tagged with garden_walk.
            assertTrue(TourData.isTourNeedPurchase(Datastore.getTour(300)));
            assertTrue(AppRunner.visibleTexts(buttons).contains("Unlock this tour"));
            // So does unlocking all, and a restore that finds nothing.
            buyButtons.get(1).findViewById(R.id.container).performClick();
            closeBrowser(intro, "/all_tours");
            // findText returns null when no label matches, so a missing restore link fails here
            // with a NullPointerException.
            findText(buttons, "Already purchased this?").performClick();
            closeBrowser(intro, "/restore/");
            assertTrue(TourData.isTourNeedPurchase(Datastore.getTour(300)));
            // Three cancelled flows in a row must not close the overview.
            assertFalse(intro.isFinishing());

            // Paid on the payment page: the tour is unlocked and offers its download.
            buyButtons.get(0).findViewById(R.id.container).performClick();
            // The purchase is recorded while the payment page is still open, so it exists on the
            // server before the overview gets the browser's result.
            server.recordPurchase(Project.APPLICATION_ID, WebIAPState.getInstallationToken(), "garden_walk");
            closeBrowser(intro, "/garden_walk");
            assertFalse(TourData.isTourNeedPurchase(Datastore.getTour(300)));
            assertEquals("Download", ((android.widget.TextView) intro.findViewById(R.id.header_title)).getText().toString());
            // Once the tour is owned, the restore link is hidden, not removed, so findText still
            // finds it.
            assertEquals(View.GONE, findText(buttons, "Already purchased this?").getVisibility());

            // A product that the payment server doesn't sell can't be bought: an error, the tour stays locked.
            TourIntroActivity highlights = TourJobsTest.openOverview(home, "Museum highlights");
            // findViewById returns the first view with this id in the activity, here the
            // single-tour buy button.
            highlights.findViewById(R.id.container).performClick();
            AppRunner.idle(300);
            // The dialog texts serve as the failure message.
            assertTrue(AppRunner.dialogTexts().toString(), AppRunner.dialogTexts().contains("Purchases are not available because of an error."));
            assertTrue(AppRunner.clickInDialog("OK"));
            assertTrue(TourData.isTourNeedPurchase(Datastore.getTour(100)));
            assertTrue(AppRunner.visibleTexts(highlights.findViewById(R.id.buttons_container)).contains("Unlock this tour"));
        } finally {
            server.stop();
        }
    }

    /** The payment page opened in purchase mode; the user closes it and the overview hears back. */
    private static void closeBrowser(TourIntroActivity intro, String urlPart) throws Exception {
        // Waits up to 5000 ms for the browser activity.
        InAppBrowser browser = AppRunner.runUntil(InAppBrowser.class, 5000);
        assertNotNull(browser);
        assertTrue(browser.getIntent().getStringExtra("url"), browser.getIntent().getStringExtra("url").contains(urlPart));
        assertEquals("Purchase", ((android.widget.TextView) browser.findViewById(R.id.navbar_title)).getText().toString());
        assertEquals(View.GONE, browser.findViewById(R.id.navbar_subtitle).getVisibility());
        browser.onClose(null); // the header's close button
        // Robolectric does not pass results between activities by itself, so the browser's result
        // code and intent are delivered to the overview by hand.
        shadowOf(intro).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        AppRunner.idle(500);
    }

    /** The sample content with both tours for sale. */
    private static Path paidContent() throws Exception {
        // The path is resolved against the working directory of the test run.
        Path source = new File("stubs/content").toPath();
        Path copy = Files.createTempDirectory("paid-content");
        // Files.walk visits each directory before its contents, so parent directories exist in the
        // copy before their files are copied. REPLACE_EXISTING lets the root entry overwrite the
        // empty temp directory.
        try (Stream<Path> files = Files.walk(source)) {
            // Casting the method reference to Iterable lets the stream be used in a for-each loop
            // inside try-with-resources, which closes it.
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, copy.resolve(source.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        tag(copy.resolve("bundles/core/100-tour.json"), "highlights");
        tag(copy.resolve("bundles/garden/300-tour.json"), "garden_walk");
        return copy;
    }

    private static void tag(Path tourFile, String productId) throws Exception {
        JSONObject tour = new JSONObject(new String(Files.readAllBytes(tourFile), StandardCharsets.UTF_8));
        // Appends the product tag to the existing tags. optString gives "" when there are none,
        // and trim drops the leading space: "" becomes "product_id=garden_walk", while "a b"
        // becomes "a b product_id=garden_walk".
        tour.put("tags", (tour.optString("tags") + " product_id=" + productId).trim());
        Files.write(tourFile, tour.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first TextView in depth-first order whose text matches exactly, or null if none
     * does.
     */
    private static View findText(View root, String text) {
        for (android.widget.TextView view : find(root, android.widget.TextView.class))
            if (view.getText().toString().equals(text))
                return view;
        return null;
    }

    /**
     * Collects matches in pre-order, with the root itself checked first.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
