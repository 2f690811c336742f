// Stand-in for a class of the Baidu push SDK (com.baidu.android.pushservice.i.p, obfuscated name),
// needed by the first commit's com/baidu/android/pushservice/i/q.java: the statistics sender whose
// send q runs. There is no Baidu statistics server here, so a send only logs.
package com.baidu.android.pushservice.i;

import android.content.Context;

class p {
    /** The context whose network q checks. */
    final Context a_4;
    /** Set while a send is pending; q clears it. */
    boolean c_3;

    p(Context context) {
        this.a_4 = context;
    }

    static void access$4900(p sender, boolean force) {
        com.baidu.android.pushservice.h.a.d("Statistics-BaseSender", "no statistics server; nothing sent (force=" + force + ")");
    }
}
