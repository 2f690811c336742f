/*
 * Reads build-time project settings by reflection from static fields of the
 * com.brisalio.autour.Project class, so values can differ per build while this class stays the
 * same. Each getter names one field and casts the value that staticValueFromClass returns; integer
 * flags count as true when non-zero. A few settings are fixed here rather than read from the
 * project class.
 */
package com.brisalio.autour;

import android.content.Context;
import android.content.pm.ActivityInfo;

import java.util.HashMap;

public class AutourConfig {

	/**
	 * Caches loaded classes by name, so each class is loaded once and later lookups skip the class
	 * loader.
	 */
	private HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>( );

	private final static String CLASS_PROJECT = "com.brisalio.autour.Project";

	/**
	 * Passing null to Field.get works only for static fields. Any failure, such as a class or
	 * field not found, a non-static field or denied access, prints the stack trace and yields
	 * null.
	 */
	protected Object staticValueFromClass( String className, String propertyName ) {
		try {
			Class<?> cls = classes.get( className );
			if ( cls == null ) {
				cls = this.getClass().getClassLoader().loadClass( className );
				classes.put( className, cls );
			}
			return cls.getDeclaredField( propertyName ).get( null );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	public int getSplashOrientation(Context context) { return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; }
	/**
	 * A missing field returns null, and unboxing it for the != 0 test then throws
	 * NullPointerException; the same holds for the other Integer flags.
	 */
	public Boolean forceLanguageSelection() { return ( (Integer)staticValueFromClass( CLASS_PROJECT, "FORCE_LANGUAGE_SELECTION" ) ) != 0; }
	public int[] getSplashResources() { return (int[])staticValueFromClass( CLASS_PROJECT, "SPLASH_RESOURCES" ); }
	public int[] getSplashResourcesTall() { return (int[])staticValueFromClass( CLASS_PROJECT, "SPLASH_RESOURCES_TALL" ); }
	public int[] getSplashDurations() { return (int[])staticValueFromClass( CLASS_PROJECT, "SPLASH_DURATIONS_MS" ); }
	public String getServerAddress() { return (String)staticValueFromClass( CLASS_PROJECT, "SERVER_ADDRESS" ); }
	/**
	 * Casts to Number, so the field may be declared as int, long or another numeric type.
	 */
	public long getApplicationId() { return ( (Number)staticValueFromClass( CLASS_PROJECT, "APPLICATION_ID" ) ).longValue(); }
	public String getSiteIdentifier() { return (String)staticValueFromClass( CLASS_PROJECT, "SITE_IDENTIFIER" ); }
	public String[] getSupportedLanguages() { return (String[])staticValueFromClass( CLASS_PROJECT, "SUPPORTED_LANGUAGES" ); }
	public boolean flurryEnabled() { return (Integer)staticValueFromClass( CLASS_PROJECT, "ENABLE_FLURRY") != 0; }
	public String getFlurryApiKey() { return (String)staticValueFromClass( CLASS_PROJECT, "FLURRY_API_KEY" ); }
	public String getIAPPublicKey() { return (String)staticValueFromClass( CLASS_PROJECT, "GOOGLE_PLAY_IAP_PUBLIC_KEY" ); }
	public String getTwitterKey() { return (String)staticValueFromClass( CLASS_PROJECT, "SHARE_TWITTER_CONSUMER_KEY" ); }
	public String getTwitterSecret() { return (String)staticValueFromClass( CLASS_PROJECT, "SHARE_TWITTER_CONSUMER_SECRET" ); }
	public String getFacebookAppId() { return (String)staticValueFromClass( CLASS_PROJECT, "SHARE_FACEBOOK_APP_ID" ); }
	public String getGCMSenderId() { return (String)staticValueFromClass( CLASS_PROJECT, "GOOGLE_CLOUD_MESSAGE_SENDER_ID" ); }
	public String getApplicationRevision() {
		// For example, revision 1234 with modifications gives 1234!, and without them gives 1234.
		boolean modifications = (Boolean)staticValueFromClass( CLASS_PROJECT, "BUILD_HAS_MODIFICATIONS" );
		return String.format( "%s%s",
			staticValueFromClass( CLASS_PROJECT, "BUILD_REVISION" ),
			modifications ? "!" : ""
		);
	}
	public String getBuildTag() { return (String)staticValueFromClass( CLASS_PROJECT, "BUILD_TAG"); }
	public Boolean preserveDataForAllLanguages() { return true; }
	public String getDefaultLanguage( ) {
		// Falls back to en when the field is missing or holds null.
		String lang = (String)staticValueFromClass( CLASS_PROJECT, "DEFAULT_LANGUAGE");
		return lang == null ? "en" : lang; 
	}

	public String getBaiduPushApiKey() { return (String)staticValueFromClass( CLASS_PROJECT, "BAIDU_PUSH_API_KEY" ); }
	public String getServicesURLBase() { return (String)staticValueFromClass( CLASS_PROJECT, "SERVICES_URL_BASE" ); }
	public String getPaymentURLBase() { return (String)staticValueFromClass( CLASS_PROJECT, "PAYMENT_URL_BASE" ); }
	public String getShareURLBase() { return (String)staticValueFromClass( CLASS_PROJECT, "SHARE_URL_BASE" ); }

	public boolean deviceIdDisabled() { return (Integer)staticValueFromClass( CLASS_PROJECT, "DISABLE_DEVICE_ID") != 0; }
}
