// Stand-in for a class of the Baidu push SDK (com.baidu.android.pushservice.h.a, obfuscated name),
// needed by the first commit's com/baidu/android/pushservice/i/q.java: its debug log.
package com.baidu.android.pushservice.h;

import android.util.Log;

public class a {
    private a() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
