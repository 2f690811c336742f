// Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushManager), which is not served
// on Maven Central. There is no Baidu push server here: startWork binds this install locally
// (its user and channel ids are made once and kept in the app's preferences) and answers through
// the app's PushMessageReceiver, as the real SDK does; no messages arrive through it.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private PushManager() {
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences("com.baidu.android.pushservice", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        String channelId = prefs.getString("channel_id", null);
        if (userId == null || channelId == null) {
            userId = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            channelId = String.valueOf(UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE);
            prefs.edit().putString("user_id", userId).putString("channel_id", channelId).apply();
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND)
                .putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0)
                .putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey)
                .putExtra(PushMessageReceiver.EXTRA_USER_ID, userId)
                .putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId)
                .putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }
}
