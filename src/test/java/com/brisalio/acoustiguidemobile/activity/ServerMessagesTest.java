package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.controller.PushNotificationController;
import com.brisalio.acoustiguidemobile.data.DynamicAppUpdate;
import com.brisalio.acoustiguidemobile.data.FeaturedApplication;
import com.brisalio.acoustiguidemobile.theme.ThemedButton;
import com.brisalio.autour.AppRunner;
import com.brisalio.autour.Project;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What goes between the content server and the app around its start: the push registration that
 * the home screen makes, the in-app alert it then shows, and the featured-apps list.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
    private SampleCopy sample;

    @Before
    public void setUp() throws Exception {
        sample = new SampleCopy(Map.of("receive_push_notifications", true));
        // A build with a Baidu push key that sends the device id.
        Project.BAIDU_PUSH_API_KEY = "sample-key";
        Project.DISABLE_DEVICE_ID = 0;
        // As the device grants the manifest's permissions at install.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void tearDown() {
        sample.stop();
    }

    @Test
    public void appStartRegistersForPushShowsTheAlertAndFetchesFeaturedApps() throws Exception {
        AppRunner.launch();
        assertNotNull(AppRunner.runUntil(HomeActivity.class, 60000));
        InAppAlertActivity alert = AppRunner.runUntil(InAppAlertActivity.class, 10000);
        assertTrue(AppRunner.visibleTexts(alert.getWindow().getDecorView()).contains("The garden closes early today, at four."));

        // The push binding went to the content server under this application's id.
        String prefix = "/api/3.0/a/" + Project.APPLICATION_ID + "/n/d/";
        List<String> body = null;
        for (Map.Entry<String, List<String>> entry : sample.server.received.entrySet())
            if (entry.getKey().startsWith(prefix))
                body = entry.getValue();
        assertEquals(1, body.size());
        assertTrue(body.get(0), body.get(0).contains("\"platform\":\"android\\/release\""));

        // Closing the alert asks for the next one: the only newer one has expired, so none is shown.
        QuizTest.find(alert.getWindow().getDecorView(), ThemedButton.class).get(0).performClick();
        assertTrue(alert.isFinishing());
        assertNull(AppRunner.runUntil(InAppAlertActivity.class, 2000));

        // The featured-apps list fetched at start replaces the built-in one once its icons are in.
        for (int i = 0; i < 50 && !"Garden Guide".equals(DynamicAppUpdate.getFeaturedApplicationList().get(0).title); i++)
            Thread.sleep(100);
        List<FeaturedApplication> featured = DynamicAppUpdate.getFeaturedApplicationList();
        assertEquals(1, featured.size());
        assertEquals("Garden Guide", featured.get(0).title);
        // Its icon, fetched before the list was replaced, is on the content server the app uses.
        assertEquals(Project.SERVICES_URL_BASE + "/api/3.0/blob/207/1", featured.get(0).icon);
    }

    @Test
    public void gcmBuildRegistersOnceThroughGoogleCloudMessaging() throws Exception {
        // A build with a GCM sender id and no Baidu key.
        Project.BAIDU_PUSH_API_KEY = "";
        Project.GOOGLE_CLOUD_MESSAGE_SENDER_ID = "sample-sender";
        AppRunner.launch();
        assertNotNull(AppRunner.runUntil(HomeActivity.class, 60000));
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100 && PushNotificationController.getRegistrationId(app).isEmpty(); i++)
            AppRunner.idle(100);

        String id = GoogleCloudMessaging.getInstance(app).register("sample-sender");
        assertEquals(id, PushNotificationController.getRegistrationId(app));
        String prefix = "/api/3.0/a/" + Project.APPLICATION_ID + "/n/d/";
        int sent = 0;
        for (Map.Entry<String, List<String>> entry : sample.server.received.entrySet())
            if (entry.getKey().startsWith(prefix)) {
                assertEquals(prefix + id, entry.getKey());
                sent += entry.getValue().size();
            }
        assertEquals(1, sent);
    }
}
