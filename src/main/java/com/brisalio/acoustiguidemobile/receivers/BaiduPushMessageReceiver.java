package com.brisalio.acoustiguidemobile.receivers;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.brisalio.acoustiguidemobile.controller.PushNotificationController;
import com.brisalio.util.Debug;

/**
 * Baidu push callbacks: a new binding is sent to the content server, and each message is shown
 * as a notification.
 */
public class BaiduPushMessageReceiver extends PushMessageReceiver {

    /**
     * errorCode 0 is a successful bind; a binding the server already has is not sent again.
     */
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        Debug.print(PushNotificationController.TAG + " onBind errorCode=" + errorCode + " userId=" + userId + " channelId=" + channelId);
        if (errorCode == 0 && !PushNotificationController.hasBind(context, userId, channelId)) {
            PushNotificationController.registerBaiduInBackground(context, userId, channelId);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        if (errorCode == 0) {
            PushNotificationController.clearBind(context);
        }
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        Intent intent = new Intent();
        intent.putExtra(PushNotificationController.EXTRA_ALERT, message);
        PushNotificationController.sendNotification(context, intent);
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        PushNotificationController.startActivity(context);
    }
}
