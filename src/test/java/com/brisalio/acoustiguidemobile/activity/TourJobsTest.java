/*
 * Tests of ways to find a stop: the tour grid and list, search, sorting by distance, and the
 * keypads. The class also holds static helpers that other test classes here call. find walks the
 * view tree, texts and rows read what is shown, openHighlights and openOverview navigate from the
 * home screen, and closeApp resets the app's static state. The opened list and the home field are
 * static, so they outlive a test instance. closeApp runs after each test of this class and of
 * StopJobsTest.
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
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.AdView;
import com.brisalio.acoustiguidemobile.views.ListItemView;
import com.brisalio.acoustiguidemobile.views.SearchBar;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.widget.InfiniteSpinner;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Finding a stop: browsing "Museum highlights" (tour 100: stops 1-4, the shop ad third in its
 * list) as a grid and a list, searching it, sorting the GPS tour "Garden walk" by distance, and
 * typing a stop's number on the keypad.
 */
@RunWith(RobolectricTestRunner.class)
public class TourJobsTest {
    /**
     * The content server started fresh for each test.
     */
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // The app state is reset after the server stops, whether the test passed or not.
        closeApp();
    }

    /**
     * The next test starts the app anew, on its own storage; the tour screens of this one are
     * never destroyed, so they must not hear the next test's visits, nor its stops this one's audio.
     */
    static void closeApp() {
        // Only tours added to opened here are unregistered: those from openHighlights and from the
        // GPS test.
        for (TourActivity tour : opened)
            TourData.removeStopVisitedListener(tour);
        // The list is cleared so that the next test holds only its own screens.
        opened.clear();
        AudioController.get().unloadPlayer();
        // Because of the null check, closeApp can also run after a test in which no store was
        // opened.
        if (Datastore.sharedConnection() != null)
            Datastore.stop();
        // The loader support is finished last, after the store has stopped.
        LoaderTestSupport.finish();
    }

    /**
     * The tour screens opened during the current test, whose visit listeners closeApp removes.
     */
    private static final List<TourActivity> opened = new ArrayList<TourActivity>();

    /**
     * Walks the tree depth first, root before children, and returns the shown views of the type in
     * that order; rows and the first-match lookup depend on this order.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // isShown also requires every ancestor to be visible, so views inside a hidden group are
        // left out even though the walk still visits them.
        if (type.isInstance(root) && root.isShown())
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The shown view of the type whose texts include the text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Matching is by substring of the view's visible texts, so the first view in tree order
        // that contains the text wins.
        for (T view : find(root, type))
            if (AppRunner.visibleTexts(view).toString().contains(text))
                return view;
        // A missing view fails the test with the type and the text it was looking for.
        throw new AssertionError("no " + type.getSimpleName() + " shows " + text);
    }

    static String texts(Activity activity) {
        // The visible texts of the whole window, joined by the list's toString, for substring
        // checks and failure messages.
        return AppRunner.visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    /** The home screen that openHighlights started from. */
    static HomeActivity home;

    /** Starts the app and opens the tour as a user does: its home card, then "Take the tour". */
    static TourActivity openHighlights() throws Exception {
        // Each call launches the app again; the 120 s wait covers the first start, which loads the
        // content.
        AppRunner.launch();
        home = AppRunner.runUntil(HomeActivity.class, 120000);
        assertNotNull("home screen", home);
        find(home.getWindow().getDecorView(), TourCardCoverView.class, "Museum highlights").performClick();
        TourIntroActivity intro = AppRunner.runUntil(TourIntroActivity.class, 5000);
        assertNotNull("tour overview", intro);
        intro.findViewById(R.id.container).performClick();
        TourActivity tour = AppRunner.runUntil(TourActivity.class, 5000);
        assertNotNull("tour screen", tour);
        // Recorded so that closeApp unregisters this screen's visit listener.
        opened.add(tour);
        // The idle lets the tour's tabs fill before callers count tiles or rows.
        AppRunner.idle(1000);
        return tour;
    }

    /** Taps the tour's card on the home carousel: its overview opens. */
    static TourIntroActivity openOverview(HomeActivity home, String title) throws Exception {
        // The carousel is searched by index over home.items, and only the first item whose texts
        // contain the title is clicked.
        InfiniteSpinner spinner = home.findViewById(R.id.spinner);
        for (int i = 0; i < home.items.size(); i++)
            if (AppRunner.visibleTexts(home.getSpinnerItemView(spinner, i)).toString().contains(title)) {
                home.getSpinnerItemView(spinner, i).performClick();
                break;
            }
        // Returns whatever overview runUntil finds after the click; callers assert that it is not
        // null.
        return AppRunner.runUntil(TourIntroActivity.class, 5000);
    }

    static void showTab(TourActivity tour, AMConfig.TourDefaultViews tab) throws Exception {
        // The footer's buttons are compared with the enum constant by identity, and every button
        // tagged with it is clicked.
        for (View button : find(tour.findViewById(R.id.tour_footer_container), View.class))
            if (button.getTag() == tab)
                button.performClick();
        // The idle gives the tab time to switch before its rows are read.
        AppRunner.idle(500);
    }

    private static List<String> rows(TourActivity tour) {
        List<String> rows = new ArrayList<String>();
        // Only list rows and ads count; an ad becomes "ad" and any other row becomes its visible
        // text list with U+200E marks removed, such as "[Great gallery, 2]".
        for (View row : find(tour.findViewById(R.id.stop_list_view), View.class))
            if (row instanceof ListItemView || row instanceof AdView)
                rows.add(row instanceof AdView ? "ad" : AppRunner.visibleTexts(row).toString().replace("\u200e", ""));
        return rows;
    }

    private static void search(TourActivity tour, String text) throws Exception {
        // The text goes into the first EditText of the first SearchBar in the list; the 1500 ms
        // idle lets the filtered list appear.
        find(find(tour.findViewById(R.id.stop_list_view), SearchBar.class).get(0), EditText.class).get(0).setText(text);
        AppRunner.idle(1500);
    }

    @Test
    public void browseTheStopsInGridAndListAndOpenOne() throws Exception {
        TourActivity tour = openHighlights();
        // The grid shows four stop tiles; the ad is not a StopGridView.
        assertEquals(4, find(tour.findViewById(R.id.stop_salon_view), StopGridView.class).size());

        showTab(tour, AMConfig.TourDefaultViews.LIST);
        // Rows keep the tour's order, with the shop ad third.
        assertEquals("[[Entrance hall, 1], [Great gallery, 2], ad, [About the museum, 3], [Visiting hours, 4]]", rows(tour).toString());
        find(tour.findViewById(R.id.stop_list_view), ListItemView.class, "Great gallery").performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        // The list row opens stop 102.
        assertEquals(102L, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));
    }

    private static String sortByDistance(TourActivity tour) throws Exception {
        // The sort panel is opened for each sort, so the helper can be called again after the
        // device moves.
        tour.findViewById(R.id.sort_button_open).performClick();
        tour.findViewById(R.id.sort_by_distance_button).performClick();
        // The idle lets the list re-sort and redraw before the rows are read.
        AppRunner.idle(1500);
        return rows(tour).toString();
    }

    /** "Garden walk" downloaded from its overview, then sorted by distance at each of its two stops. */
    @Test
    public void gpsTourSortsItsStopsByDistance() throws Exception {
        // Places the device near the rose garden before the app starts.
        AppRunner.placeDevice(48.85852, 2.29398);
        // The fountain's popup plays its audio (Robolectric's player needs to be told).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 120000);
        TourIntroActivity intro = openOverview(home, "Garden walk");
        intro.findViewById(R.id.container).performClick();
        AppRunner.idle(300);
        // Confirms the download dialog, as TourDownloadTest does.
        assertTrue(AppRunner.clickInDialog("Yes"));
        // The loop polls for up to 100 × 100 ms of idle time until the overview finishes with its
        // download result.
        for (int i = 0; i < 100 && !intro.isFinishing(); i++)
            AppRunner.idle(100);
        // Hands the overview's result to the home screen, which opens the tour.
        shadowOf(home).receiveResult(intro.getIntent(), Activity.RESULT_OK, shadowOf(intro).getResultIntent());
        TourActivity tour = AppRunner.runUntil(TourActivity.class, 5000);
        // Recorded so that closeApp unregisters this tour too.
        opened.add(tour);
        AppRunner.idle(1000);
        showTab(tour, AMConfig.TourDefaultViews.LIST);

        // Near the rose garden it comes first; each row pairs a stop's title with its distance
        // text.
        assertEquals("[[Rose garden, 2.7 m], [Fountain, 135.9 m]]", sortByDistance(tour));
        // After the device moves next to the fountain, the same sort puts the fountain first.
        AppRunner.placeDevice(48.85761, 2.29521);
        assertEquals("[[Fountain, 1.3 m], [Rose garden, 133 m]]", sortByDistance(tour));
    }

    @Test
    public void searchKeepsMatchingStopsAndAdsOrSaysNothingMatched() throws Exception {
        TourActivity tour = openHighlights();
        showTab(tour, AMConfig.TourDefaultViews.LIST);
        search(tour, "shop");
        // "shop" matches only the ad, which search keeps.
        assertEquals("[ad]", rows(tour).toString());
        search(tour, "gallery");
        assertEquals("[[Great gallery, 2]]", rows(tour).toString());
        search(tour, "dinosaur");
        // With no matches the list is empty, and the overlay shows the no-results title.
        assertEquals("[]", rows(tour).toString());
        assertEquals(tour.getString(R.string.SEARCH_SORRY_NO_RESULTS_TITLE),
                ((TextView) tour.findViewById(R.id.search_overlay_title)).getText().toString());
        search(tour, "");
        // An empty search brings back all five rows: four stops and the ad.
        assertEquals(5, rows(tour).size());
    }

    private static void tapDigits(KeypadActivity keypad, String digits) throws Exception {
        // For each digit, every TextView showing exactly that digit is clicked, except the code
        // display, which would also match once the code is a single digit such as "2".
        for (char digit : digits.toCharArray())
            for (TextView key : find(keypad.getWindow().getDecorView(), TextView.class))
                if (key.getId() != R.id.code && key.getText().toString().equals(String.valueOf(digit)))
                    key.performClick();
        // The idle lets the keypad look up the typed code.
        AppRunner.idle(1000);
    }

    @Test
    public void keypadFindsAStopByItsNumber() throws Exception {
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 120000);
        View keypadButton = home.getWindow().getDecorView().findViewWithTag("keypad");
        keypadButton.performClick();
        KeypadActivity keypad = AppRunner.runUntil(KeypadActivity.class, 5000);
        assertNotNull("keypad", keypad);
        // No stop has number 999.
        tapDigits(keypad, "999");
        // An unknown number gives the try-again text.
        assertEquals(keypad.getString(R.string.KEYPAD_TEXT_TRY_AGAIN), ((TextView) keypad.findViewById(R.id.result_keypad_text)).getText().toString());
        // The code is cleared before the next number is typed.
        keypad.findViewById(R.id.clear).performClick();
        tapDigits(keypad, "2");
        View result = null;
        // The last result button whose texts include the stop's title is kept.
        for (View view : find(keypad.getWindow().getDecorView(), View.class))
            if (view.getId() == R.id.result_button && AppRunner.visibleTexts(view).toString().contains("Great gallery"))
                result = view;
        // On failure the message is the keypad's visible text.
        assertNotNull(texts(keypad), result);
        result.performClick();
        StopActivity stop = AppRunner.runUntil(StopActivity.class, 5000);
        assertEquals(102L, stop.getIntent().getLongExtra(StopActivity.EXTRA_STOPID, 0));
    }

    /**
     * The tour's own keypad, with results filtered to the tour: the number of a garden walk stop
     * (301, "11") finds nothing here, and the keypad closing without a result leaves the tour open.
     */
    @Test
    public void tourKeypadFilteredToTheTourFindsNoOtherToursStop() throws Exception {
        // The override must be set before the app starts; finally clears it.
        AMConfig.overrideProperty(AMConfig.FILTER_KEYPAD_RESULTS, true);
        try {
            TourActivity tour = openHighlights();
            // The tour screen has its own keypad button, found by the same tag as home's.
            tour.getWindow().getDecorView().findViewWithTag("keypad").performClick();
            KeypadActivity keypad = AppRunner.runUntil(KeypadActivity.class, 5000);
            assertNotNull("keypad", keypad);
            // Types the number of a Garden walk stop.
            tapDigits(keypad, "11");
            // The result text is still the plain prompt, so no stop was offered.
            assertEquals(keypad.getString(R.string.KEYPAD_TEXT_PROMPT), ((TextView) keypad.findViewById(R.id.result_keypad_text)).getText().toString());
            // Closed without a result, as when the system finishes it: cancelled, with no intent.
            shadowOf(tour).receiveResult(keypad.getIntent(), Activity.RESULT_CANCELED, null);
            // A cancelled result with no intent leaves the tour screen open.
            assertFalse(tour.isFinishing());
        } finally {
            // Clears the override for the tests that follow.
            AMConfig.overrideProperty(AMConfig.FILTER_KEYPAD_RESULTS, null);
        }
    }
}
