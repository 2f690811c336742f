// Stand-in for the Baidu map SDK (com.baidu.mapapi.SDKInitializer), which is not served on Maven
// Central. Keeps the application context, as the real one does before any map is made.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {
    private static Context context;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        SDKInitializer.context = context.getApplicationContext();
    }
}
