package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brisalio.acoustiguidemobile.R;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20: an HTML stop opens its page, served from the stored files by the app's local web server;
 * the page's script can close it.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlStopTest extends MediaJobsBase {
    @Test
    public void htmlStopIsServedByTheLocalWebServer() throws Exception {
        HtmlActivity html = (HtmlActivity) openStop("About the museum");
        String url = shadowOf((WebView) html.findViewById(R.id.web_content)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:19354/static/about.html", url);
        // What the web view reads: the page and the image it names.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/bundles/core/files/about.html").toPath()), get(url));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/bundles/core/files/about.png").toPath()),
                get("http://127.0.0.1:19354/static/about.png"));
        // The page's script closes it through the app's bridge.
        Object bridge = shadowOf((WebView) html.findViewById(R.id.web_content)).getJavascriptInterface("acoustiguidemobile");
        // The app info the page asks for carries the app's version and, apart, its slug.
        Method getAppInfo = bridge.getClass().getMethod("getAppInfo");
        getAppInfo.setAccessible(true);
        JSONObject appInfo = new JSONObject((String) getAppInfo.invoke(bridge));
        assertEquals(html.getPackageManager().getPackageInfo(html.getPackageName(), 0).versionName, appInfo.getString("version"));
        assertEquals("sample", appInfo.getString("application_slug"));
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "close");
        assertTrue(html.isFinishing());
    }
}
