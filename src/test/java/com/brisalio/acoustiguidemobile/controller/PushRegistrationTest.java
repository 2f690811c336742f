/*
 * Starts Baidu push work against a local content server and waits until the binding request
 * arrives. The test then splits the two ids out of the request path, waits until the controller
 * reports that binding as stored, and checks that a second start sends nothing.
 */
package com.brisalio.acoustiguidemobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.android.pushservice.PushManager;
import com.brisalio.autour.Project;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Baidu push registration, as MainActivity starts it: the binding that the push service answers
 * is sent to the content server and kept, and a binding already kept is not sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private ContentServer server;
    private String address;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        // Port 0 lets the system pick a free port.
        server.start(0);
        // The shared static address is saved here and restored in tearDown, so later tests see the
        // original value.
        address = Project.SERVER_ADDRESS;
        Project.SERVER_ADDRESS = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() {
        Project.SERVER_ADDRESS = address;
        server.stop();
    }

    @Test
    public void baiduBindingIsSentOnceAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushManager.startWork(app, 0, "api-key");
        // Polls up to 200 times at 20 ms, about 4 s, idling the main looper each time so posted
        // callbacks run.
        for (int i = 0; i < 200 && server.received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> paths = new ArrayList<>(server.received.keySet());
        assertEquals(1, paths.size());
        String prefix = "/api/3.0/a/" + Project.APPLICATION_ID + "/n/d/";
        assertTrue(paths.get(0), paths.get(0).startsWith(prefix));
        // For a path ending in ".../n/d/abc/def", the split gives ["abc", "def"], which are the
        // two ids checked with hasBind.
        String[] ids = paths.get(0).substring(prefix.length()).split("/");
        // Storing the binding can lag the request, so the check polls with the same limit.
        for (int i = 0; i < 200 && !PushNotificationController.hasBind(app, ids[0], ids[1]); i++) Thread.sleep(20);
        assertTrue(PushNotificationController.hasBind(app, ids[0], ids[1]));

        server.received.clear();
        PushManager.startWork(app, 0, "api-key");
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves 200 ms for any request before checking that the server received none.
        Thread.sleep(200);
        assertTrue(server.received.isEmpty());
    }
}
