package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 21: a link stop opens its page in the app's own browser. */
@RunWith(RobolectricTestRunner.class)
public class LinkStopTest extends MediaJobsBase {
    @Test
    public void linkStopOpensInTheAppsBrowser() throws Exception {
        InAppBrowser browser = (InAppBrowser) openStop("Visiting hours");
        WebView web = (WebView) browser.findViewById(R.id.web_content);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(Project.SERVER_ADDRESS + "/api/3.0/blob/232/1", shadow.getLastLoadedUrl());
        assertOpensAsAPage(browser);
        // A link tapped in the page stays in the browser; a mail link goes to the mail app.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/other.html");
        assertEquals("http://127.0.0.1:18080/other.html", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@museum.example");
        assertEquals("mailto:info@museum.example",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /**
     * The browser's page loads (Robolectric's WebView gives its address as its title): the header
     * shows that title and, below it, the page's host and path, not the purchase title.
     */
    static void assertOpensAsAPage(InAppBrowser browser) {
        WebView web = (WebView) browser.findViewById(R.id.web_content);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        TextView subtitle = browser.findViewById(R.id.navbar_subtitle);
        assertEquals(web.getTitle(), ((TextView) browser.findViewById(R.id.navbar_title)).getText().toString());
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals(Uri.parse(url).getHost() + Uri.parse(url).getPath(), subtitle.getText().toString());
    }
}
