/*
 * Runnable that, when a.b accepts the a_4 value of its p instance, passes that instance and its
 * own flag to p.access$4900 and then sets c_3 to false; otherwise it logs that the network is
 * unreachable and returns.
 */
package com.baidu.android.pushservice.i;

import com.baidu.android.pushservice.f.a;

class q implements Runnable {
    final boolean a_4;
    final p b;

    q(p sender, boolean forceSend) {
        this.b = sender;
        this.a_4 = forceSend;
    }

    @Override
    public void run() {
        if (!a.b(this.b.a_4)) {
            com.baidu.android.pushservice.h.a.d("Statistics-BaseSender", "Network is not reachable!");
            return;
        }
        p.access$4900(this.b, this.a_4);
        this.b.c_3 = false;
    }
}
