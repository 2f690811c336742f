/*
 * Shows a local or remote web page in a WebView. Its header, footer and screen orientation follow
 * one of five Style values passed in the launching intent. Relative page paths are served by an
 * embedded web server on the loopback address, which loadURL starts on resume before loading and
 * onPause stops. Page scripts reach native data through the nested JS object; each of its methods
 * first checks bridgeAllowed, which the WebViewClient recomputes for each navigated URL. loadedURL
 * is set to the requested start URL once a page finishes, so resuming does not reload it.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.controller.WebViewRequestServerDelegate;
import com.brisalio.acoustiguidemobile.data.AMAppInfo;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedLinearLayout;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.FileRequestServerDelegate;
import com.brisalio.network.TristanWebServer;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;

public class HtmlActivity extends ActivityBase implements AGMLoaderMediatorDelegate
{
	/**
	 * Maps each action string to the Style it opens with, e.g. "html-fullscreen-rotate" gives
	 * FullScreenRotate; a new immutable map is built on every call.
	 */
	public static Map<String, Style> getUriActions()
	{
		return ImmutableMap.of(
								"html-navigation", 			Style.FullControls,
								"html", 					Style.InfoPage,
								"html-fullscreen", 			Style.FullScreen,
								"html-fullscreen-landscape",Style.FullScreenLandscape,
								"html-fullscreen-rotate",   Style.FullScreenRotate
		);
	}
	/**
	 * Display modes: FullControls shows the footer and keeps web links inside the view, while the
	 * others differ in header title, hidden bars and orientation as set in updateUI.
	 */
	public enum Style
	{
		FullControls,
		InfoPage,
		FullScreen,
		FullScreenLandscape,
		FullScreenRotate
	}
	
	/**
	 * Intent extra keys written by start and read back in onCreate and loadURL.
	 */
	public static final String
		EXTRA_TITLE     = "title",
		EXTRA_LOADURL   = "url",
		EXTRA_STYLE     = "style",
		EXTRA_TOURID    = "tourid",
		EXTRA_STOPID    = "stopid";
	
	/**
	 * Loopback origin of the embedded server; shouldOverrideUrlLoading treats URLs starting with
	 * it as internal pages.
	 */
	private static final String
		WEB_HOST        = "http://127.0.0.1",
		TALKBACK_SETTING_ACTIVITY_NAME = "com.android.talkback.TalkBackPreferencesActivity";

	/**
	 * Path segments routed by the embedded server; FILEREQUEST_PREFIX is also inserted into
	 * relative URLs by loadURL, so both uses must stay identical.
	 */
	private static final String
		FILEREQUEST_PREFIX     = "static",
		WEBVIEW_SAVEIMAGE_PREFIX = "saveimage";

	/**
	 * Port of the embedded server; it appears in every rewritten relative URL.
	 */
	private static final int WEB_PORT = 19354;
	


	/**
	 * Exposed to page scripts as the "acoustiguidemobile" object; it keeps a reference to this
	 * activity to read tour, stop and bridgeAllowed.
	 */
	private final JS javascriptInterface = new JS(this);
	
	private ThemedLinearLayout header, footer;
	private ThemedImageView refreshButton;
	private View headerButtonSpacing;
	private ThemedTextView headerTitle;
	private Tour tour;
	private Stop stop;
	private WebView webView;
	private TristanWebServer webServer;
	private String title, loadedURL;
	private Style style;
	/**
	 * Written on the UI thread by updateBridgeAllowed and read by the JS methods, which the
	 * WebView calls on its own background thread, so volatile keeps the latest value visible
	 * there.
	 */
	private volatile boolean bridgeAllowed = true;

	/**
	 * Start URL after rewriting by loadURL; also the reference host for updateBridgeAllowed.
	 */
	String loadURL;

	
	// ---------------------------------------------------------------------------------------
	// Activity lifecycle
	// ---------------------------------------------------------------------------------------

	public static void start(Context context, String title, String url, Style style, Long tourId, Long stopId)
	{
		Intent intent = new Intent(context, HtmlActivity.class);
		
		intent.putExtra(EXTRA_TITLE,     title);
		intent.putExtra(EXTRA_LOADURL,   url);
		intent.putExtra(EXTRA_STYLE,	  style);
		// Ids are only stored when given; onCreate reads a missing id as 0.
		if (tourId != null)
		{
			intent.putExtra(EXTRA_TOURID, tourId);
		}
		if (stopId != null)
		{
			intent.putExtra(EXTRA_STOPID, stopId);
		}

		context.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		this.setContentView(R.layout.layout_html_info);
		
		// ----------------------------------
		// Extract intent
		// ----------------------------------

		title = this.getIntent().getStringExtra(EXTRA_TITLE).toUpperCase();
		// Style arrives as a Serializable enum and must be present, because updateUI and the
		// WebViewClient use it directly.
		style = (Style)this.getIntent().getSerializableExtra(EXTRA_STYLE);
		
		tour  = Datastore.getTour   (this.getIntent().getLongExtra(EXTRA_TOURID, 0));
		stop  = Datastore.getStopById(this.getIntent().getLongExtra(EXTRA_STOPID, 0));

		// ----------------------------------
		// Init webview
		// ----------------------------------

		webView       = (WebView)findViewById(R.id.web_content);
		header        = (ThemedLinearLayout)findViewById(R.id.header);
		footer        = (ThemedLinearLayout)findViewById(R.id.footer);
		refreshButton   = (ThemedImageView)findViewById(R.id.refresh_button);
		headerButtonSpacing = findViewById(R.id.headerButtonSpacing);
		headerTitle   = (ThemedTextView)findViewById(R.id.navbar_text);

		// Runs once the header, footer and title views are found, since it shows or hides them
		// according to style.
		updateUI();

		// The server is created here but only started by loadURL; static paths go to the file
		// delegate, and the save-image URI pattern is registered only when a stop was found, since
		// its delegate is bound to that stop's uid.
		webServer = new TristanWebServer(WEB_PORT);
		webServer.addDelegateWithPathPattern(FILEREQUEST_PREFIX, new FileRequestServerDelegate());

		if ( stop != null )
		{
			webServer.addDelegateWithURIPattern("^/"+WEBVIEW_SAVEIMAGE_PREFIX, new WebViewRequestServerDelegate(stop.uid));
		}

		webView.addJavascriptInterface(javascriptInterface, "acoustiguidemobile");
		
		// ----------------------------------
		// Configure webview
		// ----------------------------------
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		
		if( android.os.Build.VERSION.SDK_INT >= 14 )
		{
			// Text zoom follows the system font scale, e.g. a fontScale of 1.3 gives 130 percent.
			webView.getSettings().setTextZoom((int)(getResources().getConfiguration().fontScale * 100.0f));
		}
		else
		{
			// Older versions only know fixed sizes: a scale of exactly 1.0 gives NORMAL, any other
			// scale LARGER.
			webView.getSettings().setTextSize(getResources().getConfiguration().fontScale == 1.0f ? WebSettings.TextSize.NORMAL : WebSettings.TextSize.LARGER);	
		}	

		// Overview mode, a wide viewport and the smallest initial scale together let a page zoom
		// out so its content width fits the screen.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale(1);

		// For JS storage
		webView.getSettings().setDomStorageEnabled(true);

		// Database storage needs a path; an app-private "database" directory is used.
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(databasePath);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Remote inspection of page content is turned on only for debuggable builds.
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
			{
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		webView.setWebViewClient(new WebViewClient()
		{
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Recomputed as each page starts, so a page reached by redirect or history
				// navigation also gets the bridge state for its own host.
				updateBridgeAllowed(url);
				
				if(style.equals(Style.FullControls))
				{
					if( android.os.Build.VERSION.SDK_INT >= 11 )
					{
						refreshButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}

					// Spins the refresh icon endlessly, one turn per second, around a point 31 by
					// 24 dp from its corner, until onPageFinished clears it; the hardware layer
					// above is requested on API 11 and up for this animation.
					RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Platform.pxFromDp(31, HtmlActivity.this), Platform.pxFromDp(24, HtmlActivity.this));
					anim.setDuration(1000);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setInterpolator(new LinearInterpolator());
					refreshButton.startAnimation(anim);
					updateFooter();
				}
			}
			
			@Override public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				if(style.equals(Style.FullControls))
				{
					refreshButton.clearAnimation();
					// In FullControls the header shows the page's own title instead of the intent
					// title.
					headerTitle.setText(view.getTitle());
					updateFooter();
				}
				// Records the start URL, not the finished one, so loadURL skips reloading while
				// the requested start URL is unchanged, even after the user navigated elsewhere.
				loadedURL = loadURL;
			}
			
			@Override public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);

				if(style.equals(Style.FullControls))
				{
					// Refreshed on every resource load as well as on page start and finish,
					// keeping the footer buttons in step during a load.
					updateFooter();
				}
			}

			@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);
				
				// Hands the URL to another app when it is a mailto or tel link or, outside
				// FullControls, an http or https link not on the loopback server; e.g. in InfoPage
				// an external https link leaves the app, while in FullControls it stays in the
				// view.
				if( (   !style.equals(Style.FullControls)
				     && !url.startsWith(WEB_HOST)
				     && (uri.getScheme().equals("http") || uri.getScheme().equals("https")))
				  || (uri.getScheme().equals("mailto") || uri.getScheme().equals("tel")) )
				{
					Device device = Datastore.get_active_device();

					// With no active device record links are allowed; otherwise the device's link
					// setting decides, and a blocked link is dropped without any message.
					if( device == null || device.enabled_links() )
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				}
				else
				{
					// Anything else is loaded inside the web view
					updateBridgeAllowed(url);
					view.loadUrl(url);
				}

				// Returning true in every branch means the WebView never loads a URL on its own;
				// internal URLs are loaded explicitly above.
				return true;
			}

			private void updateFooter()
			{
				if( style.equals(Style.FullControls) && webView != null)
				{
					// Enabled and selected state both mirror the history, so the buttons' look and
					// clickability stay in step.
					findViewById(R.id.previous_button).setEnabled(webView.canGoBack());
					findViewById(R.id.next_button).setEnabled(webView.canGoForward());
					
					findViewById(R.id.previous_button).setSelected(webView.canGoBack());
					findViewById(R.id.next_button).setSelected(webView.canGoForward());
				}
			}
		});
	}

	@Override public void finish()
	{
		super.finish();
	}
	
	// ---------------------------------------------------------------------------------------
	// Actions
	// ---------------------------------------------------------------------------------------

	public void onBack(View v)
	{
		this.finish();
	}
	
	@Override public void onBackPressed()
	{
		// In FullControls Back steps through web history first and only closes the activity when
		// none is left.
		if(this.style.equals(Style.FullControls) && this.webView.canGoBack())
		{
			this.webView.goBack();
		}
		else
		{
			this.finish();
		}
	}

	@Override protected void onResume()
	{
		super.onResume();

		// The page title, or "" when absent, goes with a timed page-view event that onPause ends.
		ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
			.put( Flurry.FLURRY_EVENT_PAGE_VIEWED_PARAM_TITLE, this.title == null ? "" : this.title )
			.build();

		FlurryAgent.logEvent( Flurry.FLURRY_EVENT_PAGE_VIEWED, params, true );
		// Called on every resume, so the server stopped in onPause runs again before any page
		// request.
		loadURL();
	}

	protected void reloadURL()
	{
		// Force reload of URL
		loadedURL = null;
		loadURL();
	}

	@Override protected void onPause()
	{
		// While paused, pages from the loopback server cannot load; onResume restarts the server
		// through loadURL.
		webServer.stop();

		FlurryAgent.endTimedEvent( Flurry.FLURRY_EVENT_PAGE_VIEWED );
		super.onPause();
	}

	@Override protected void onDestroy()
	{
		webServer.clearDelegatesFromHandler();
		webServer = null;

		loadedURL = null;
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
	
	// ---------------------------------------------------------------------------------------
	// Internals
	// ---------------------------------------------------------------------------------------
	private void updateUI()
	{
		// FullControls makes the footer and button spacing visible and centers the header title
		// without side padding, InfoPage sets the intent title, and the three full-screen styles
		// hide both bars, differing only in the orientation they request.
		switch (style)
		{
			case FullControls:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);	
				headerButtonSpacing.setVisibility(View.VISIBLE);
				headerTitle.setGravity(Gravity.CENTER);
				headerTitle.setPadding(0, headerTitle.getPaddingTop(), 0, headerTitle.getPaddingBottom());
				footer.setVisibility(View.VISIBLE);
				break;
			case InfoPage:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				headerTitle.setText(title);
				break;
			case FullScreen:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				header.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				break;
			case FullScreenLandscape:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);	
				header.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				break;
			case FullScreenRotate:
				// API 9+ only
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				header.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	private void updateBridgeAllowed(String url)
	{
		// In full-controls mode every link opens inside the web view, so there the script bridge
		// is only offered to pages from the same host as the start page
		bridgeAllowed = !style.equals(Style.FullControls) || (loadURL != null && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(loadURL).getHost()));
	}

	private void loadURL()
	{
		// Re-read from the intent every time, so a value rewritten by an earlier call is never
		// rewritten twice.
		loadURL = this.getIntent().getStringExtra(EXTRA_LOADURL);
		if(loadURL != null)
		{
			// Start the server if it isn't running yet
			if( !webServer.isRunning() )
			{
				webServer.start();
			}

			// Anything not starting with http, https or file is treated as a path on the embedded
			// server, e.g. "tour/index.html" becomes the loopback host, port 19354, then
			// "/static/tour/index.html".
			if( !loadURL.matches("(https?|file):.*"))
			{
				loadURL = String.format(Locale.US, "%s:%d/%s/%s", WEB_HOST, WEB_PORT, FILEREQUEST_PREFIX, loadURL);
			}
			
			// Loading only when different from the last finished start URL keeps a resume from
			// resetting the page the user is on.
			if(!loadURL.equals(loadedURL))
			{
				webView.loadUrl(loadURL);	
			}
		}
	}

	/**
	 * Part of AGMLoaderMediatorDelegate; nothing here reacts to record updates.
	 */
	@Override public void applicationRecordWasUpdated()
	{
	}

	/**
	 * Script bridge; each method answers "" or "{}" while bridgeAllowed is false, and the JSON
	 * methods return "{}" when building the answer throws.
	 */
	private static class JS
	{
		ObjectMapper objectmapper = new ObjectMapper();
		HtmlActivity context;

		private JS(HtmlActivity context)
		{
			this.context = context;
		}

		@JavascriptInterface
		public void postMessage(String name)
		{
			// "close" finishes; "viewprofile" opens the scrapbook and finishes; "share" sends the
			// last saved scrapbook photo with the post text for the "TAKE_PHOTO" key and does
			// nothing when no photo exists; any other name is ignored.
			if (!this.context.bridgeAllowed) return;
			if(name.equals("close"))
			{
				this.context.finish();
			}
			else if(name.equals("viewprofile"))
			{
				ScrapbookActivity.start(this.context);
				this.context.finish();
			}
			else if(name.equals("share"))
			{
				final File lastPhoto = AMScrapbook.currentScrapbook().lastSavedPhoto();
				if(lastPhoto != null )
				{
					final String TWITTER = "TAKE_PHOTO";
					final IShareProvider.Post post = StopHeaderView.getPost(null, null, true, false);
					final Intent shareIntent = ShareUtil.intentSend(post.getPostText(TWITTER), Uri.fromFile(lastPhoto));
					this.context.startActivity(shareIntent);
				}
			}
		}

		@JavascriptInterface
		public String getLanguage()
		{
			// Plain string rather than JSON: the Datastore language, or "" when blocked.
			if (!this.context.bridgeAllowed) return "";
			return Datastore.get_language();
		}

		@JavascriptInterface
		public String getPlatform()
		{
			if (!this.context.bridgeAllowed) return (new JSONObject()).toString();
			ObjectNode json = objectmapper.createObjectNode();


			try
			{
				// Gives e.g. {"platform":"android","type":"tablet"}, the type depending on
				// Platform.isTabletDevice.
				json.put("platform", "android");
				json.put("type", Platform.isTabletDevice(this.context)?"tablet":"handset");
				return objectmapper.writeValueAsString(json);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				return (new JSONObject()).toString();
			}
		}

		@JavascriptInterface
		public String getAccessibility()
		{
			if (!this.context.bridgeAllowed) return (new JSONObject()).toString();
			ObjectNode json = objectmapper.createObjectNode();

			try
			{
				float size = this.context.getResources().getConfiguration().fontScale;
				json.put("screen_reader", this.isScreenReaderActive());
				// The font scale must equal a configured scale exactly: LARGE and MEDIUM are
				// named, and any other scale, including values between them, reports "small".
				json.put("text_size", size==AMConfig.FontSizes.LARGE.getScale() ? "large" : size==AMConfig.FontSizes.MEDIUM.getScale() ? "medium" : "small");

				return this.objectmapper.writeValueAsString(json);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				return (new JSONObject()).toString();
			}
		}

		@JavascriptInterface
		public String getTour()
		{
			if (!this.context.bridgeAllowed) return (new JSONObject()).toString();
			try
			{
				if ( this.context.tour != null )
				{
					Tour.TourByLanguage i18n = Util.byLanguage(this.context.tour.i18n);
					// The localized tour fields form the JSON object, and the color is added to
					// it.
					ObjectNode tourNode = this.objectmapper.convertValue(i18n, ObjectNode.class);

					// Alpha bits are dropped and the rest is printed as six hex digits, e.g.
					// 0xFF3366CC gives "3366CC" and 0xFF0000FF gives "0000FF".
					int color = TourData.tourColorByTour(this.context.tour) & 0x00FFFFFF;
					tourNode.put("color", String.format("%06X", color));

					return this.objectmapper.writeValueAsString(tourNode);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return (new JSONObject()).toString();
		}

		@JavascriptInterface
		public String getStop()
		{
			if (!this.context.bridgeAllowed) return (new JSONObject()).toString();
			try
			{
				if( this.context.stop != null )
				{
					Stop.StopByLanguage i18n = Util.byLanguage(this.context.stop.i18n);
					// The localized stop fields are serialized as they are; with no stop the
					// answer is "{}".
					String stopString = this.objectmapper.writeValueAsString(i18n);

					return stopString;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return (new JSONObject()).toString();
		}

		@JavascriptInterface
		public String getNetworkStatus()
		{
			if (!this.context.bridgeAllowed) return "";
			// "wifi" on a Wi-Fi connection, "unknown" for any other connection type, "unreachable"
			// with no connection.
			return WebConnectionManager.hasNetworkConnection() ? (WebConnectionManager.isWiFi()?"wifi":"unknown") : "unreachable";
		}

		@JavascriptInterface
		public String getAppInfo()
		{
			if (!this.context.bridgeAllowed) return (new JSONObject()).toString();
			ObjectNode response = this.objectmapper.createObjectNode();

			try
			{
				AMAppInfo appInfo = AMAppInfo.get();

				// Without app info the response starts empty; with it, the localized fields plus
				// application, icon and URL form the base.
				if ( appInfo != null )
				{
					AMAppInfo.AMAppInfoByLanguage i18n = Util.byLanguage(appInfo.i18n);
					response = this.objectmapper.convertValue(i18n, ObjectNode.class);

					response.put("application", appInfo.application);
					response.put("application_icon", appInfo.applicationIcon);
					response.put("application_url", appInfo.applicationURL);
				}

				// Falls back to "1.0" when the package cannot be found.
				String version = "1.0";
				try
				{
					PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
					version = pInfo.versionName;
				}
				catch (PackageManager.NameNotFoundException e) { }

				response.put("version",  version);
				response.put("revision", AutourActivityBase.getConfig().getApplicationRevision());
				response.put("git_tag",	 AutourActivityBase.getConfig().getBuildTag());

				Pack activePack = Pack.activePack();
				// "changeID:name" of the active pack, or "" when none is active.
				response.put("snapshot", activePack != null ? (String.format("%s:%s", activePack.getChangeID(), activePack.name)) : "");

				Application application = Application.getCurrent();
				// The application slug when present and non-empty, otherwise the configured site
				// identifier.
				response.put("application_slug", (application!=null && !TextUtils.isEmpty(application.getApplicationSlug()) ? application.getApplicationSlug() : Autour.getConfig().getSiteIdentifier()));

				return this.objectmapper.writeValueAsString(response);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				return (new JSONObject()).toString();
			}
		}

		@JavascriptInterface
		public String getUserProfile()
		{
			if (!this.context.bridgeAllowed) return (new JSONObject()).toString();
			ObjectNode json = this.objectmapper.createObjectNode();


			try
			{
				// The same fixed name and location are returned on every call.
				json.put("name",     "Sample Visitor");
				json.put("location", "Sample City, Sampleland");

				return this.objectmapper.writeValueAsString(json);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				return (new JSONObject()).toString();
			}
		}

		@JavascriptInterface
		public String getDeviceTags()
		{
			if (!this.context.bridgeAllowed) return (new JSONObject()).toString();
			ObjectNode json = this.objectmapper.createObjectNode();

			try
			{
				Device device = Datastore.get_active_device();

				// Any failure, including the absence of an active device, ends in the catch and
				// yields "{}".
				json.put("rental", device.is_rental());
				json.put("links",  device.enabled_links());
				json.put("sharing",device.enabled_sharing());
				json.put("zoom",   device.enabled_zoom());
				// "ads" is true when there is no current application or when it enables ads.
				json.put("ads",    (Application.getCurrent() == null || Application.getCurrent().enableAds()));
				json.put("dev_flag", device.get_dev_flag());
				json.put("gps_center_on", device.custom_gps_center());

				return this.objectmapper.writeValueAsString(json);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				return (new JSONObject()).toString();
			}
		}

		private boolean isScreenReaderActive()
		{
			boolean serviceEnabled = false;

			// Below API 14 the list stays empty, so false is returned; from 14 on, a
			// spoken-feedback service counts only when its settings activity name matches the
			// TalkBack preferences class.
			AccessibilityManager accessibilityManager = (AccessibilityManager)this.context.getSystemService(ACCESSIBILITY_SERVICE);
			if (accessibilityManager.isEnabled())
			{
				List<AccessibilityServiceInfo> accessibilityServices = new ArrayList<AccessibilityServiceInfo>();
				if (Build.VERSION.SDK_INT >= 14)
				{
					accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
				}

				for (AccessibilityServiceInfo service : accessibilityServices)
				{
					if (TALKBACK_SETTING_ACTIVITY_NAME.equals(service.getSettingsActivityName()))
					{
						serviceEnabled = true;
					}
				}
			}

			return serviceEnabled;
		}
	}
}
