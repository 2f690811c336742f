/*
 * Hosts one WebView that shows an external page or, when the URL begins with the configured
 * payment base, a purchase page. onCreate reads the URL extra and sets up the WebView. It then
 * installs a client that routes links, spins the refresh icon while a page loads, and updates the
 * title bar and the back and next buttons. The client also logs a timed Flurry page event, which
 * onStop ends. terminateWebView detaches and destroys the WebView and nulls the field; it runs
 * from the back key, the close button and onDestroy.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.util.Platform;

public class InAppBrowser extends ActivityBase {
    public static final String EXTRA_LOADURL = "url";
    /**
     * True for a payment page. It keeps the fixed purchase title, hides the subtitle and lets a
     * "/close" path end the activity.
     */
    public boolean isWebIAP = false;
    String loadURL;
    private WebView webView;

    /**
     * Launches the browser for url. The URL must be non-null because onCreate calls startsWith on
     * it.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, InAppBrowser.class);
        intent.putExtra(EXTRA_LOADURL, url);
        context.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_in_app_browser);

        final String url = getIntent().getStringExtra(EXTRA_LOADURL);
        // Back and next stay disabled until updateFooter finds history in the WebView.
        findViewById(R.id.previous_button).setEnabled(false);
        findViewById(R.id.next_button).setEnabled(false);

        if (url.startsWith(Autour.getConfig().getPaymentURLBase())) {
            isWebIAP = true;
            ((TextView)findViewById(R.id.navbar_title)).setText(R.string.PURCHASE_TITLE);
            findViewById(R.id.navbar_subtitle).setVisibility(View.GONE);
        }

        webView = (WebView)findViewById(R.id.web_content);
        // A color value of zero is fully transparent, so the layout background shows through.
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= 14)
        {
            // Text zoom follows the system font scale as a percentage, so a scale of 1.5 gives
            // 150.
            webView.getSettings().setTextZoom((int)(100 * getResources().getConfiguration().fontScale));
        } else {
            // Older releases only take size steps, so any scale other than exactly 1.0 becomes
            // LARGER.
            webView.getSettings().setTextSize(getResources().getConfiguration().fontScale == 1.0f ? WebSettings.TextSize.NORMAL : WebSettings.TextSize.LARGER);
        }
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // With overview mode and a wide viewport, an initial scale of 1 opens the page zoomed out
        // to fit the screen width.
        webView.setInitialScale(1);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go in the app's private "database" directory.
        String databasePath = getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);

        final ImageView refreshButton = (ImageView)findViewById(R.id.refresh_button);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every branch returns true, so the WebView never navigates on its own. Each URL
                // is handed off, turned into a close, or loaded here.
                Uri URL = Uri.parse(url);
                // mailto and tel links open in an outside app only when there is no active device
                // or the active device allows links. Otherwise the tap is ignored.
                if(URL.getScheme().equals("mailto") || URL.getScheme().equals("tel") ) {
                    Device device = Datastore.get_active_device();
                    if (device == null || device.enabled_links()) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                } else if (isWebIAP && URL.getPath().equals("/close")) {
                    // Null is passed because onClose does not use its view argument.
                    onClose(null);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Hardware layers for the spinning icon exist only from API 11.
                if (Build.VERSION.SDK_INT >= 11)
                    refreshButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The icon makes one full turn per second and repeats until onPageFinished clears
                // it. The pivot is 31 by 24 dp, converted to pixels.
                RotateAnimation anim = new RotateAnimation(0, 360,
                        Platform.pxFromDp(31.0f, InAppBrowser.this),
                        Platform.pxFromDp(24, InAppBrowser.this));
                anim.setDuration(1000);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setInterpolator(new LinearInterpolator());
                refreshButton.startAnimation(anim);

                Uri uri = Uri.parse(url);
                // The subtitle shows the host followed by the path, with no scheme or query.
                if (!isWebIAP)
                    ((TextView) findViewById(R.id.navbar_subtitle)).setText(uri.getHost() + uri.getPath());

                updateFooter();
            }

            public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
                // This is called for every resource, so the button states are refreshed many times
                // per page.
                updateFooter();
            }
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                refreshButton.clearAnimation();

                // Page title
                TextView navbarTitle = ((TextView) findViewById(R.id.navbar_title));
                // Payment pages keep the purchase title set in onCreate.
                if (!isWebIAP)
                    navbarTitle.setText(view.getTitle());

                // Track event.
                String title;
                if (isWebIAP) {
                    title = navbarTitle.getText().toString();
                } else {
                    // A null page title becomes an empty string, because Guava's ImmutableMap
                    // builder rejects null values.
                    title = (view.getTitle() == null ? "" : view.getTitle());
                }
                ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
                        .put(Flurry.FLURRY_EVENT_EXTERNAL_PAGE_PARAM_TITLE, title)
                        .put(Flurry.FLURRY_EVENT_EXTERNAL_PAGE_PARAM_URL, url)
                        .build();
                // The true flag makes this a timed event, which onStop ends.
                FlurryAgent.logEvent(Flurry.FLURRY_EVENT_EXTERNAL_PAGE_VIEWED, params, true);

                updateFooter();
            }

            private void updateFooter()
            {
                // Skips the update once terminateWebView has nulled the field.
                if (webView != null) {
                    // Both the enabled and the selected state track whether history exists in that
                    // direction.
                    findViewById(R.id.previous_button).setEnabled(webView.canGoBack());
                    findViewById(R.id.next_button).setEnabled(webView.canGoForward());
                    findViewById(R.id.previous_button).setSelected(webView.canGoBack());
                    findViewById(R.id.next_button).setSelected(webView.canGoForward());
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Only when there is no history does it tear down
        // the WebView and leave.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            terminateWebView();
            super.onBackPressed();
        }
    }

    private void terminateWebView() {
        // The WebView is detached from its parent before it is destroyed. The null check makes
        // later calls do nothing except set the result.
        if (webView != null) {
            ((ViewGroup)webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        // RESULT_OK is set on every exit path that runs this method.
        setResult(Activity.RESULT_OK);
    }

    public void onClose(View v) {
        terminateWebView();
        finish();
    }

    @Override
    protected void onDestroy() {
        terminateWebView();
        super.onDestroy();
    }

    public void onRefresh(View v)
    {
        webView.reload();
    }

    public void onPrevious(View v)
    {
        webView.goBack();
    }

    public void onNext(View v)
    {
        webView.goForward();
    }

    @Override
    protected void onStop() {
        // Ends the timed page event that onPageFinished started.
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_EXTERNAL_PAGE_VIEWED);
        super.onStop();
    }
}
