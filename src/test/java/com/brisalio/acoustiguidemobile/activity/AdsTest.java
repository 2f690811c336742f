/*
 * Launches the app on a sample copy with in-app alerts off, then walks from home to the tour
 * intro, the tour, and the tour's map tab, checking that an AdView is shown on each. On home and
 * on the map pin's bubble, it clicks the ad and expects InAppBrowser started with the ad's blob
 * URL. setUp builds a new sample for each test and tearDown stops it.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.AdView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.Project;
import com.brisalio.widget.MapView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sample's ad (180) on the home carousel, the tour intro, the tour's grid and its site map, opened from home and map. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private SampleCopy sample;

    @Before
    public void setUp() throws Exception {
        // No in-app alert to open over the screens.
        sample = new SampleCopy(Map.of("receive_app_alerts", false));
    }

    @After
    public void tearDown() {
        sample.stop();
    }

    /**
     * Returns the first visible AdView in the window's tree and throws when none is shown, so a
     * bare call acts as an assertion.
     */
    private static AdView shownAd(Activity activity) {
        for (AdView ad : QuizTest.find(activity.getWindow().getDecorView(), AdView.class))
            if (ad.isShown())
                return ad;
        throw new AssertionError("no ad shown on " + activity.getClass().getSimpleName());
    }

    /**
     * Alternates draining the main looper with 50 ms sleeps; 1000 gives 20 rounds, and anything
     * under 50 does nothing.
     */
    private static void idle(int ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void assertOpensTheAdLink(AdView ad) {
        ad.performClick();
        // Reads the intent the click started from the shadow application; when none was started
        // this is null and the next line fails.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals(Project.SERVER_ADDRESS + "/api/3.0/blob/232/1", browser.getStringExtra(InAppBrowser.EXTRA_LOADURL));
    }

    @Test
    public void adShowsOnEachScreenAndOpensItsLink() throws Exception {
        // Tour maps offline, so the tour's map tab is the site map (as the developer screen sets it).
        AMConfig.overrideProperty(AMConfig.ONLINE_MAP_ENABLED, false);
        AppRunner.launch();
        HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
        assertOpensTheAdLink(shownAd(home));

        // The first tour card cover on home opens the tour intro.
        QuizTest.find(home.getWindow().getDecorView(), TourCardCoverView.class).get(0).performClick();
        TourIntroActivity intro = AppRunner.runUntil(TourIntroActivity.class, 5000);
        shownAd(intro);
        intro.findViewById(R.id.container).performClick();
        TourActivity tour = AppRunner.runUntil(TourActivity.class, 5000);
        idle(1000);
        shownAd(tour);

        // Clicks each footer view tagged MAP; the tag is compared by identity.
        for (View button : QuizTest.find(tour.findViewById(R.id.tour_footer_container), View.class))
            if (button.getTag() == AMConfig.TourDefaultViews.MAP)
                button.performClick();
        idle(1000);
        List<MapView> maps = QuizTest.find(tour.getWindow().getDecorView(), MapView.class);
        ViewGroup annotations = maps.get(0).getAnnotationLayout();
        // The two stop pins, then the ad's pin: a tap shows the ad in the bubble.
        annotations.getChildAt(2).performClick();
        idle(500);
        // The ad appears inside the annotation layout once the pin is tapped.
        AdView ad = QuizTest.find(annotations, AdView.class).get(0);
        assertTrue(ad.isShown());
        assertOpensTheAdLink(ad);
    }
}
