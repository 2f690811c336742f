/*
 * Tests each home-screen job from a fresh launch of the app on the sample content. Before each
 * test the content server starts and the app runs until the home screen appears, within 60000.
 * After each test the server, the datastore and the loader are stopped. Most checks tap a view,
 * then call next(), which idles the main looper and takes the next started intent, checking its
 * activity class. find, clickable and collect walk view trees to reach buttons by text or type,
 * and waitFor keeps the app running until a tour's download state turns as asked. The checks rely
 * on sample content ids: tours 100 and 300, quiz 150, stop 102 and files 411 and 232.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.AdView;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.Project;
import com.brisalio.autour.VideoPlayerActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.widget.InfiniteSpinner;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The home screen's jobs, each from a fresh start of the app on the sample content. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Started per test and stopped in stop().
     */
    private ContentServer server;
    /**
     * The home screen of this test's launch, shared by the tests that start from it.
     */
    private HomeActivity home;

    /**
     * Runs before every test, so each test begins on a home screen of its own launch.
     */
    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        AppRunner.launch();
        home = AppRunner.runUntil(HomeActivity.class, 60000);
        // A null here means the app never reached the home screen within the limit.
        assertNotNull("home screen", home);
    }

    @After
    public void stop() {
        server.stop();
        // The next test starts the app afresh, on its own storage.
        Datastore.stop();
        // Stopped after the datastore.
        LoaderTestSupport.finish();
    }

    @Test
    public void carouselShowsToursStopLinkAndAdAndCardsOpenTheirScreens() throws Exception {
        // The card carousel; cards are reached by their index in the home model.
        InfiniteSpinner spinner = home.findViewById(R.id.spinner);
        // Home model order with the ad at its index 1: tour, ad, tour, stop, link; a paging dot each.
        assertEquals(5, home.items.size());
        // The ad sits at index 1 of the model, so the cards at indexes 2, 3 and 4 are the second
        // tour, the stop and the link.
        assertTrue(home.items.get(1) instanceof AMAdModel);
        // One paging dot per item gives 5 children.
        assertEquals(5, ((ViewGroup) home.findViewById(R.id.pager)).getChildCount());

        // The downloaded tour with a quiz and stops opens its overview.
        home.getSpinnerItemView(spinner, 0).performClick();
        // 0 is the default, so a missing extra fails.
        assertEquals(100, next(TourIntroActivity.class).getLongExtra("tourid", 0));
        // The tour not yet downloaded opens its overview for a download result.
        home.getSpinnerItemView(spinner, 2).performClick();
        assertEquals(300, next(TourIntroActivity.class).getLongExtra("tourid", 0));
        // The tour that still needs a download is started for a result with request code 1.
        assertEquals(1, shadowOf(home).getNextStartedActivityForResult().requestCode);
        // The stop card (an HTML stop) and the internal link open their pages.
        home.getSpinnerItemView(spinner, 3).performClick();
        // Cards 3 and 4 both open an HtmlActivity, and the title extra tells the stop from the
        // link.
        assertEquals("About the museum", next(HtmlActivity.class).getStringExtra(HtmlActivity.EXTRA_TITLE));
        home.getSpinnerItemView(spinner, 4).performClick();
        assertEquals("Visiting hours", next(HtmlActivity.class).getStringExtra(HtmlActivity.EXTRA_TITLE));
    }

    @Test
    public void listLayoutShowsTheSameItemsAndTheyOpenTheirScreens() throws Exception {
        // As the developer screen sets it: items in a list instead of cards.
        AMConfig.overrideProperty(AMConfig.TOUR_CARD_TYPE, AMConfig.TOUR_CARD_TYPE_NO_CARD);
        // The override is static; the finally block below puts it back even when an assertion
        // fails.
        try {
            // A second home screen is built after the override, so it reads the list layout; the
            // one from setup keeps its cards.
            HomeActivity list = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // In the list layout the carousel is GONE.
            assertEquals(View.GONE, list.findViewById(R.id.spinner).getVisibility());
            View scroller = list.findViewById(R.id.scroller);
            // find returns the text view, and clickable climbs to the row that takes the tap.
            clickable(find(scroller, "Museum highlights")).performClick();
            assertEquals(100, next(TourIntroActivity.class).getLongExtra("tourid", 0));
            clickable(find(scroller, "Visiting hours")).performClick();
            // Only the class is checked; this consumes the started intent so the ad's intent comes
            // next.
            next(HtmlActivity.class);
            // Here the ad is a view of its own, which opens its link.
            List<AdView> ads = new java.util.ArrayList<>();
            // Gathers every AdView in the list, and the first one is tapped.
            collect(scroller, AdView.class, ads);
            ads.get(0).performClick();
            // The ad opens the in-app browser on a link ending in blob 232.
            assertTrue(next(InAppBrowser.class).getStringExtra(InAppBrowser.EXTRA_LOADURL).endsWith("/blob/232/1"));
        } finally {
            // Reset to null so later tests get the default card type.
            AMConfig.overrideProperty(AMConfig.TOUR_CARD_TYPE, null);
        }
    }

    @Test
    public void menuShowsCustomRowsThatRunTheirActions() throws Exception {
        home.findViewById(R.id.menuBtn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_layout).getVisibility());
        ViewGroup rows = home.findViewById(R.id.menu_list);
        // Four custom rows, in this order, come from the sample's menu.
        assertEquals("[About the museum, Visiting hours, Museum website, Gallery film]", labels(rows).toString());
        rows.getChildAt(0).performClick();
        next(HtmlActivity.class);
        rows.getChildAt(1).performClick();
        // The load URL is the page's file name, not a full address.
        assertEquals("visiting-hours.html", next(HtmlActivity.class).getStringExtra(HtmlActivity.EXTRA_LOADURL));
        // The website link of the sample's menu file leads to the content server the app uses.
        rows.getChildAt(2).performClick();
        Intent website = next(InAppBrowser.class);
        // The full address is the server address the project uses, followed by the blob path.
        assertEquals(Project.SERVER_ADDRESS + "/api/3.0/blob/232/1", website.getStringExtra(InAppBrowser.EXTRA_LOADURL));
        // The browser is built on the very intent the row started.
        LinkStopTest.assertOpensAsAPage(Robolectric.buildActivity(InAppBrowser.class, website).setup().get());
        rows.getChildAt(3).performClick();
        // The video row opens the player on the URI StopActivity builds for the local file
        // "great-gallery.mp4".
        assertEquals(StopActivity.getVideoUri(Datastore.get_file("great-gallery.mp4")), next(VideoPlayerActivity.class).getData());
    }

    @Test
    public void textSizeCyclesAndScalesTheText() throws Exception {
        home.findViewById(R.id.menuBtn).performClick();
        // The starting size, read before the first tap.
        float small = ((TextView) home.findViewById(R.id.About)).getTextSize();
        home.findViewById(R.id.textSize).performClick();
        // One tap goes from small to medium.
        assertEquals("medium", home.getFontSize().getName());
        // The screen is rebuilt with the larger text, its menu still open.
        assertTrue(((TextView) home.findViewById(R.id.About)).getTextSize() > small);
        // The menu is still VISIBLE after the rebuild.
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_layout).getVisibility());
        home.findViewById(R.id.textSize).performClick();
        home.findViewById(R.id.textSize).performClick();
        // Two more taps bring it back to small, so the cycle has three sizes: small, medium, a
        // third, then small again.
        assertEquals("small", home.getFontSize().getName());
    }

    @Test
    public void tourOverviewListsItsQuizAndStopsAndOpensThem() throws Exception {
        // Card 0 is the downloaded tour 100.
        home.getSpinnerItemView(home.findViewById(R.id.spinner), 0).performClick();
        // Waits up to 10000 for the tour overview.
        TourIntroActivity intro = AppRunner.runUntil(TourIntroActivity.class, 10000);
        ViewGroup buttons = intro.findViewById(R.id.buttons_container);
        List<String> texts = AppRunner.visibleTexts(buttons);
        // "Take the tour" must be a whole text, while the quiz and stop names need only appear
        // within the texts.
        assertTrue(texts.toString(), texts.contains("Take the tour"));
        assertTrue(texts.toString(), texts.toString().contains("Highlights quiz"));
        assertTrue(texts.toString(), texts.toString().contains("Entrance hall"));
        assertTrue(texts.toString(), texts.toString().contains("Great gallery"));

        clickable(find(buttons, "Take the tour")).performClick();
        // Each button's intent carries its own id extra: "tourid", "quiz_id" or "StopId".
        assertEquals(100, next(TourActivity.class).getLongExtra("tourid", 0));
        clickable(find(buttons, "Highlights quiz")).performClick();
        assertEquals(150, next(QuizActivity.class).getLongExtra("quiz_id", 0));
        clickable(find(buttons, "Great gallery")).performClick();
        assertEquals(102, next(StopActivity.class).getLongExtra("StopId", 0));
    }

    @Test
    public void manageDownloadsDownloadsThenDeletesAnOptionalTour() throws Exception {
        home.findViewById(R.id.menuBtn).performClick();
        home.findViewById(R.id.manageDownloads).performClick();
        ManageToursActivity manage = AppRunner.runUntil(ManageToursActivity.class, 10000);
        ViewGroup container = manage.findViewById(R.id.container);
        Tour garden = Datastore.getTour(300);
        // Before anything else the garden tour still needs a download, and editing is off.
        assertTrue(TourData.isTourNeedDownload(garden));
        assertFalse(manage.findViewById(R.id.edit_button).isEnabled());

        // Download the garden walk: tap, confirm.
        clickable(find(container, "Garden walk")).performClick();
        // Lets the confirm dialog show before it is looked up.
        idle();
        // The latest dialog is the confirm dialog, and "Yes" is found in its window.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        // Waiting for "needs download" to turn false means the download is done.
        assertTrue("downloaded", waitFor(garden, false));
        idle();
        // The edit button is on once a tour has been downloaded.
        assertTrue(manage.findViewById(R.id.edit_button).isEnabled());

        // Edit, select it, delete, confirm.
        manage.findViewById(R.id.edit_button).performClick();
        // The first row is the garden tour, selected through its inner container.
        container.getChildAt(0).findViewById(R.id.container).performClick();
        manage.findViewById(R.id.delete_button).performClick();
        idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        // The tour's download set is worked out again in the background: to download anew.
        assertTrue("deleted", waitFor(garden, true));
        // The tour's file 411 is gone from disk after the deletion.
        assertFalse(Datastore.getFile(411).exists());
    }

    @Test
    public void aboutPageShowsItsTextAndLink() throws Exception {
        home.findViewById(R.id.menuBtn).performClick();
        home.findViewById(R.id.About).performClick();
        AboutActivity about = AppRunner.runUntil(AboutActivity.class, 10000);
        assertNotNull(about);
        // The screen must show "ABOUT" as a whole visible text.
        assertTrue(AppRunner.visibleTexts(about.getWindow().getDecorView()).contains("ABOUT"));
        // Links are on for this device: "More" opens the studio's page in a browser.
        find(about.getWindow().getDecorView(), "More").performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        // "More" starts an ACTION_VIEW intent, as a browser link does.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void appInfoShowsTheSnapshotAndItsTagsScreenTheServerFlags() throws Exception {
        home.findViewById(R.id.menuBtn).performClick();
        home.findViewById(R.id.appInfo).performClick();
        AppInfoActivity info = AppRunner.runUntil(AppInfoActivity.class, 10000);
        List<String> texts = AppRunner.visibleTexts(info.getWindow().getDecorView());
        // The app info screen must show the text "0:main".
        assertTrue(texts.toString(), texts.contains("0:main"));
        clickable(find(info.getWindow().getDecorView(), "Tags")).performClick();
        DeviceTagsActivity tags = AppRunner.runUntil(DeviceTagsActivity.class, 10000);
        // The tags screen's labels and values are read in display order.
        texts = AppRunner.visibleTexts(tags.getWindow().getDecorView());
        // application.json sets auto_update.
        assertEquals("Yes", texts.get(texts.indexOf("Auto Update") + 1));
    }

    /** The next activity the app started, which must be of the given class. */
    private static Intent next(Class<? extends Activity> wanted) {
        // Idles first so that starts posted to the main looper have happened.
        idle();
        // Robolectric hands back the queued started intents one at a time, oldest first, or null
        // when none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, wanted " + wanted.getSimpleName(), intent);
        assertEquals(wanted.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Keeps the app going until the tour needs a download or not, as asked; false on time-out. */
    private static boolean waitFor(Tour tour, boolean needDownload) throws InterruptedException {
        // Wall-clock deadline of 30 s, checked after each round.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Lets the app run for one short round, with 200 as the limit, before each check.
            AppRunner.runUntil(Activity.class, 200);
            // A download set still missing counts as not ready, even when the need-download state
            // already matches.
            if (AutourApp.getTourDownloader().getDownloadSet(tour.uid, "en") != null && TourData.isTourNeedDownload(tour) == needDownload)
                return true;
        }
        // Time ran out before the state turned.
        return false;
    }

    /**
     * Runs all the tasks queued on the main looper now.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the title text of each menu row, in row order.
     */
    private static List<String> labels(ViewGroup rows) {
        List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.home_menu_title)).getText().toString());
        return labels;
    }

    /** The first shown text view under the view that contains the text. */
    static View find(View view, String text) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // Matches on contains, so the search for "Yes" would also match a longer text that
        // includes it; the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Adds the root too when it matches, then every match below it in depth-first order.
     */
    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The view or its nearest clickable parent. */
    private static View clickable(View view) {
        // Expects the view or one of its ancestors to be clickable.
        while (!view.isClickable())
            view = (View) view.getParent();
        return view;
    }
}
