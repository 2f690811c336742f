package com.brisalio.autour;

/**
 * The build settings of this app. AutourConfig reads each field by name, by reflection, so the
 * names must stay as they are. The fields are not final, so that a test may point them elsewhere.
 * The server addresses point at the content server on this machine; the payment server's routes
 * lie under a path of their own there, so that its pages alone open as purchase pages.
 */
public class Project {
	public static String SERVER_ADDRESS = "http://127.0.0.1:18080";
	public static String SERVICES_URL_BASE = SERVER_ADDRESS;
	public static String SHARE_URL_BASE = SERVER_ADDRESS;
	public static String PAYMENT_URL_BASE = SERVER_ADDRESS + "/payment";

	public static Long APPLICATION_ID = 1L;
	public static String SITE_IDENTIFIER = "sample";

	public static String[] SUPPORTED_LANGUAGES = { "en", "fr" };
	public static String DEFAULT_LANGUAGE = "en";

	// AutourConfig reads these three as Integer; non-zero means true. The device id is off because
	// Android no longer gives apps the IMEI that Platform.getDeviceID asks for.
	public static Integer FORCE_LANGUAGE_SELECTION = 0;
	public static Integer ENABLE_FLURRY = 0;
	public static Integer DISABLE_DEVICE_ID = 1;

	// Drawables shown one after the other while the app starts, each for its duration.
	public static int[] SPLASH_RESOURCES = { R.drawable.amtheme_background };
	public static int[] SPLASH_RESOURCES_TALL = { R.drawable.amtheme_background };
	public static int[] SPLASH_DURATIONS_MS = { 1000 };

	public static String FLURRY_API_KEY = "";
	public static String GOOGLE_PLAY_IAP_PUBLIC_KEY = "";
	public static String GOOGLE_CLOUD_MESSAGE_SENDER_ID = "";
	public static String BAIDU_PUSH_API_KEY = "";
	public static String SHARE_TWITTER_CONSUMER_KEY = "";
	public static String SHARE_TWITTER_CONSUMER_SECRET = "";
	public static String SHARE_FACEBOOK_APP_ID = "";

	public static Boolean BUILD_HAS_MODIFICATIONS = Boolean.FALSE;
	public static String BUILD_REVISION = "r1";
	public static String BUILD_TAG = "local";
}
