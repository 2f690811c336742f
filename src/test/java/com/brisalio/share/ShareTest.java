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
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourConfig;
import com.brisalio.autour.IAutourApp;

import java.lang.reflect.Field;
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
        final List<String> posted = new ArrayList<>();
        int failNext = 0;

        @Override public boolean isLoggedIn() { return true; }

        @Override public IShareOperation login(IShareOperation.Listener listener) { throw new AssertionError(); }

        @Override
        public IShareOperation post(Post post, IShareOperation.Listener listener) {
            IShareOperation operation = new IShareOperation() {
                @Override public void cancel() { }
            };
            if (failNext > 0) {
                failNext--;
                listener.shareOperationFailed(operation, null);
            } else {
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
        // The state Autour.onCreate leaves, with a mediator for the share screen's dialogs.
        setStatic(Autour.class, "application", RuntimeEnvironment.getApplication());
        setStatic(LoaderMediator.class, "instance", new LoaderMediator());
        setStatic(AutourActivityBase.class, "app", new IAutourApp() {
            @Override public AutourConfig getConfig() { return new AutourConfig(); }
            @Override public boolean onStart(Autour autour) { return false; }
        });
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
        GrowingBackgroundDialog.destroyImmediate();
        ShareCentre.setProviderFactory(new ProviderFactory());
        setStatic(LoaderMediator.class, "instance", null);
        setStatic(AutourActivityBase.class, "app", null);
        setStatic(Autour.class, "application", null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the share screen's dialog. */
    private static String dialogText() {
        return ((TextView) GrowingBackgroundDialog.get().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void failedPostShowsErrorAndRetries() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AGMShareActivity.class);
        ShareCentre.putIntentExtrasForPost(intent, "Twitter", new IShareProvider.Post() {
            @Override public String getPostTitle(String p) { return "Garden"; }
            @Override public Uri getPostLink(String p) { return null; }
            @Override public boolean isPostImageAllowed(String p) { return false; }
            @Override public Uri getPostImage(String p) { return null; }
            @Override public String getPostText(String p) { return "The rose garden"; }
        });
        AGMShareActivity activity = Robolectric.buildActivity(AGMShareActivity.class, intent).setup().get();
        View postButton = activity.findViewById(R.id.share_button_post);
        provider.failNext = 1;

        postButton.performClick();
        idle();
        assertEquals(S.SHARE_COULD_NOT_POST(), dialogText());
        assertEquals(View.GONE, postButton.getVisibility());

        // Button 0 is Retry: the same post goes again and succeeds.
        ViewGroup buttons = (ViewGroup) GrowingBackgroundDialog.get().findViewById(R.id.buttons_left);
        assertEquals(S.LABEL_RETRY(), ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        idle();
        // The success dialog: its one button is Done.
        buttons = (ViewGroup) GrowingBackgroundDialog.get().findViewById(R.id.buttons_left);
        assertEquals(S.LABEL_DONE(), ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals(List.of("The rose garden"), provider.posted);
    }
}
