/*
 * Sends a push-message broadcast to the app's own package, runs the main looper so the receiver
 * handles it, and reads the posted notification through Robolectric's shadows. It then follows the
 * tap: the content intent is unwrapped, handed straight to NotificationIntentService, and the
 * activity that the service starts is inspected.
 */
package com.brisalio.acoustiguidemobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.brisalio.autour.Autour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message becomes a notification; its tap starts the app from its launcher when the app
 * isn't running.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void pushMessageBecomesNotificationWhoseTapOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast inside this app, so only its own receivers handle the
        // message.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, "The garden opens at ten"));
        // The receiver runs on the main looper. Without this idle nothing has been posted yet, and
        // get(0) below throws IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The garden opens at ten", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationIntentService.class.getName(), tap.getComponent().getClassName());
        // Calling onHandleIntent on the test thread records the service's activity start before
        // the next line reads it.
        Robolectric.buildService(NotificationIntentService.class, tap).create().get().onHandleIntent(tap);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Autour.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
