package com.brisalio.acoustiguidemobile.services;

import android.app.IntentService;
import android.content.Intent;

import com.brisalio.acoustiguidemobile.controller.PushNotificationController;

/**
 * Started by the tap on a push notification: brings the app forward, on the screen it shows or
 * from its launcher when it isn't running.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PushNotificationController.startActivity(this);
    }
}
