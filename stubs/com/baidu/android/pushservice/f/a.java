// Stand-in for a class of the Baidu push SDK (com.baidu.android.pushservice.f.a, obfuscated name),
// needed by the first commit's com/baidu/android/pushservice/i/q.java: b tells whether the
// network is reachable.
package com.baidu.android.pushservice.f;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class a {
    private a() {
    }

    public static boolean b(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
