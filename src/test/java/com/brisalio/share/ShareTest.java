/*
 * Tests sharing from a stop without starting the app. setUp sets Autour's static application and
 * instance, the preferences context, an English Datastore and a fresh LoaderMediator. It also
 * installs a ProviderFactory that records each requested name and returns the one Provider. A
 * share button on a plain activity yields the intent that opens AGMShareActivity. Posting goes
 * through the Provider, whose failNext counter makes chosen posts fail, so the error dialog and
 * its Retry path can be checked. tearDown closes the dialog and resets the factory and the
 * statics.
 */
package com.brisalio.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.AGMShareActivity;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.acoustiguidemobile.views.ShareButton;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Signed in; fails the posts that failNext counts, takes the others. */
    static class Provider implements IShareProvider {
        /**
         * Texts of successful posts, in order, each rendered for Twitter.
         */
        final List<String> posted = new ArrayList<>();
        /**
         * Counts down by one for each failed post; at zero every post succeeds.
         */
        int failNext = 0;

        @Override public boolean isLoggedIn() { return true; }

        /**
         * Throws so that any call to login fails the test; isLoggedIn returns true.
         */
        @Override public IShareOperation login(IShareOperation.Listener listener) { throw new AssertionError(); }

        @Override
        public IShareOperation post(Post post, IShareOperation.Listener listener) {
            // Cancel does nothing, and the listener is called before the operation is returned, so
            // every post completes inside this call.
            IShareOperation operation = new IShareOperation() {
                @Override public void cancel() { }
            };
            if (failNext > 0) {
                failNext--;
                listener.shareOperationFailed(operation, null);
            } else {
                // Rendered with the Twitter name whatever provider was asked for, so all tests
                // compare one text.
                posted.add(post.getPostText("Twitter"));
                listener.shareOperationSucceeded(operation);
            }
            return operation;
        }
    }

    private final Provider provider = new Provider();
    private final List<String> names = new ArrayList<>();

    @Before
    public void setUp() {
        // The state Autour.onCreate leaves, with a mediator for the share screen's dialogs, and an
        // empty content store: no sharing.json, so posts take the default text.
        LoaderTestSupport.setStatic(Autour.class, "application", RuntimeEnvironment.getApplication());
        // get() returns the activity without running its lifecycle, which is enough to fill the
        // static.
        LoaderTestSupport.setStatic(Autour.class, "instance", Robolectric.buildActivity(Autour.class).get());
        Preferences.setContext(RuntimeEnvironment.getApplication());
        Datastore.start();
        Datastore.set_language("en");
        LoaderTestSupport.setStatic(LoaderMediator.class, "instance", new LoaderMediator());
        ShareCentre.setProviderFactory(new ProviderFactory() {
            @Override
            public IShareProvider createProviderFromName(Activity activity, String name) {
                names.add(name);
                return provider;
            }
        });
    }

    @After
    public void tearDown() {
        // Closes the share dialog at once, so it is not left over for the next test.
        GrowingBackgroundDialog.destroyImmediate();
        // Replaces the recording factory with a new ProviderFactory, so later tests do not receive
        // this Provider.
        ShareCentre.setProviderFactory(new ProviderFactory());
        LoaderTestSupport.setStatic(LoaderMediator.class, "instance", null);
        LoaderTestSupport.setStatic(Autour.class, "application", null);
        LoaderTestSupport.setStatic(Autour.class, "instance", null);
        Datastore.stop();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so clicks and dialog updates have taken
        // effect before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the share screen's dialog. */
    private static String dialogText() {
        // GrowingBackgroundDialog.get() is the dialog now shown; its text is read from the
        // R.id.text view.
        return ((TextView) GrowingBackgroundDialog.get().findViewById(R.id.text)).getText().toString();
    }

    private static Stop stop() {
        // Only an English title is set and there is no image, so shares of this stop go out as
        // text.
        Stop stop = new Stop();
        Stop.StopByLanguage en = new Stop.StopByLanguage();
        en.title = "The Fountain";
        stop.i18n.put("en", en);
        return stop;
    }

    @Test
    public void shareIntentCarriesStopTextAndPhoto() {
        IShareProvider.Post post = StopHeaderView.getPost(stop(), 0, false, false);
        Uri photo = Uri.parse("file:///sdcard/photo.jpg");

        // As StopHeaderView.sharePhoto sends a photo: the text, no link, and the image.
        Intent intent = ShareUtil.intentSend(post.getPostText("TAKE_PHOTO"), photo);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The TAKE_PHOTO rendering has no link, so the text is the plain sentence alone.
        assertEquals("I visited The Fountain.", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(photo, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", intent.getType());

        // MORE sends the post as text: the stop has no image.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareButton.launchShare(activity, post, "MORE");
        // Robolectric records started activities instead of starting them, so the intent from
        // launchShare can be read back here.
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("I visited The Fountain.", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", intent.getType());
    }

    /** The share screen that a stop's share button for the provider opens. */
    private AGMShareActivity shareScreen(String providerName) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The provider name is passed for both name arguments; clicking records the intent, which
        // then builds a real AGMShareActivity and takes it through setup.
        new ShareButton(activity, 0, 0, providerName, providerName, StopHeaderView.getPost(stop(), 0, false, false))
                .performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(AGMShareActivity.class, intent).setup().get();
    }

    @Test
    public void shareButtonHandsPostToNamedProvider() {
        shareScreen("Twitter").findViewById(R.id.share_button_post).performClick();
        idle();
        // One entry, so the factory was asked exactly once, and for the name of the button that
        // was pressed.
        assertEquals(List.of("Twitter"), names);
        assertEquals(List.of("I visited The Fountain."), provider.posted);
    }

    @Test
    public void failedPostShowsErrorAndRetries() {
        View postButton = shareScreen("Facebook").findViewById(R.id.share_button_post);
        // Only the first post fails; the retry goes through.
        provider.failNext = 1;

        postButton.performClick();
        idle();
        assertEquals(S.SHARE_COULD_NOT_POST(), dialogText());
        // The post button is hidden, leaving the dialog's buttons as the only way to retry.
        assertEquals(View.GONE, postButton.getVisibility());

        // Button 0 is Retry: the same post goes again and succeeds.
        ViewGroup buttons = (ViewGroup) GrowingBackgroundDialog.get().findViewById(R.id.buttons_left);
        assertEquals(S.LABEL_RETRY(), ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        idle();
        // The success dialog: its one button is Done.
        buttons = (ViewGroup) GrowingBackgroundDialog.get().findViewById(R.id.buttons_left);
        assertEquals(S.LABEL_DONE(), ((TextView) buttons.getChildAt(0)).getText().toString());
        // One text recorded: the failed attempt adds nothing and the retry adds one.
        assertEquals(List.of("I visited The Fountain."), provider.posted);
    }
}
