/*
 * Sets up app-wide services when the app initialises, then decides at start-up which screen the
 * user sees first. onInit registers data model types, installs a share-provider factory and forces
 * tablets into the extra-large screen size class. onStart loads app configuration, queries in-app
 * product prices, primes the tour downloader and launches either the rental splash or the home
 * screen. A single static AutourConfig instance supplies the site identifier and share credentials
 * to both the share factory and URI parsing. Rental restarts go through resetRentalApp, which
 * exits the process and relaunches it, passing the restart flag to the new process in an intent
 * extra that onStart reads.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.mapapi.SDKInitializer;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.activity.RentalActivity;
import com.brisalio.acoustiguidemobile.controller.WebIAPState;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMAppInfo;
import com.brisalio.acoustiguidemobile.data.AMCameraConfig;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.AMInAppProduct;
import com.brisalio.acoustiguidemobile.data.AMSearchDb;
import com.brisalio.acoustiguidemobile.data.BuildConfigUtil;
import com.brisalio.acoustiguidemobile.data.DynamicAppUpdate;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.InAppAlerts;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.loader.AGMLoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.share.FacebookProvider;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ProviderFactory;
import com.brisalio.share.ShareCentre;
import com.brisalio.share.TwitterProvider;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Sets up app-wide data and start-up behaviour.
 **/
public class AutourApp extends IAutourApp {

	/** Intent extra flagging that the app has been restarted **/
	public final static String IS_RESTART = "com.brisalio.autour.IS_RESTART";

	/**
	 * Shared by every instance and by the static helpers below; getStopsForUri builds the only URI
	 * scheme it accepts from this config's site identifier.
	 */
	private final static AutourConfig config = new AutourConfig();
	@Override
	public AutourConfig getConfig( ) { return config; }

	/**
	 * One downloader for the whole process; onStart primes it on each start.
	 */
	private static final TourDownloader tourDownloader = new TourDownloader();
	public static TourDownloader getTourDownloader() { return tourDownloader; }

	@Override
	public void onInit( final Autour autour ) {
		super.onInit( autour );

		Context context = Autour.getAndroidApplication();
		SDKInitializer.initialize( context );

		Datastore.registerStopMapLookup();
		QuizModel.register();
		AMHomeModel.register();
		AMAppInfo.register();
		Datastore.registerTypeNameOverride( "am_advert", new TypeReference<AMAdModel>() {} );
		AMCameraConfig.register();

		ShareCentre.setProviderFactory( new ProviderFactory( ) {

			// Names are matched exactly and case-sensitively, and any other name falls back to the
			// default factory. Credentials are read from config each time a provider is created.
			@Override public IShareProvider createProviderFromName( Activity activity, String name ) {
				return "Twitter".equals( name ) ?
						new TwitterProvider( activity, config.getTwitterKey(), config.getTwitterSecret() ) :
						"Facebook".equals( name ) ?
							new FacebookProvider( activity, config.getFacebookAppId() ) :
							super.createProviderFromName( activity, name );
			}
		});

		// Clearing the size bits and OR-ing in XLARGE changes only the size class: a layout whose
		// size bits are LARGE (3) ends up with XLARGE (4), and its other bits keep their values.
		if ( Platform.isTabletDevice(Autour.getActivityContext()))
		{
			// treat tablets as extra-large screens
			Autour.getActivityContext().getResources().getConfiguration().screenLayout = ( Autour.getActivityContext().getResources().getConfiguration().screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK ) | Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
	}

	/**
	 * Clear the user's data (alerts, autoplay, font size, favourites, visit status, etc.) when a rental device is restarted.
	 */
	public static void clearUserData(Context context) {
		InAppAlerts.resetLastAlertID( context );
		HomeActivity.clearAutoplay();
		HomeActivity.setFontSize( context, AMConfig.FontSizes.SMALL );
		Favorites.clearFavorites();
		TourData.deleteVisitStatusPref(context);
		LocationPopupManager.reset();
		TourData.deleteAutoTriggerPref(context);
		QuizModel.deletePref(context);
		QuestionModel.deletePref(context);
	}

	@Override
	public boolean onStart( final Autour act ) {
		AMConfig.loadAppConfigFile();
		AMConfig.loadAppThemeFile();

		ArrayList<String> products = TourData.allProductIDs();
		// The unlock-all ID is offered only when there are at least two tour products: two tour
		// IDs give three IDs to query, while a single ID is queried alone.
		if ( products.size( ) > 1 )
			products.add( AMInAppProduct.unlockAllProductID );
		// The web state provider is installed before queryPrices runs, so the price query happens
		// with it already in place.
		if ( BuildConfigUtil.getInAppProductProvider(act) ==
				BuildConfigUtil.InAppProductProvider.WEB )
			InAppProduct.setStateProvider( new WebIAPState() );
		InAppProduct.queryPrices( products );
		AMSearchDb.ensureStopAndAdFts0(act);
		new DynamicAppUpdate(act);
		DynamicAppUpdate.startUpdateTask();
		
		tourDownloader.prime();
		AMHomeModel.reset();

		AMCameraConfig.reset();

		// Screens are launched only when appStartedCallback returns true; otherwise onStart does
		// only the setup above.
		if ( act.appStartedCallback() ) {
			Device dev = Datastore.get_active_device();
			Bundle bundle = act.getIntent().getExtras();

			Intent intent = null;
			// Runs only for rental devices whose splash flag is still unset; resetRentalApp clears
			// that flag before restarting.
			if ( dev.is_rental() && !RentalActivity.hasShownRentalSplash()) {
				// The static flag covers a restart within this process. The intent extra covers
				// the relaunch after resetRentalApp exits the process, where static fields start
				// again at false.
				if ( isRestarted || ( bundle != null && bundle.getBoolean( IS_RESTART, false ) ) )
					clearUserData(act);
				if ( dev.is_cache_all()) {
					// The flag is set before the image lookup, so it stays set even when no header
					// image exists and the home screen is shown instead.
					RentalActivity.setHasShownRentalSplash( true );
					File imageFile = Datastore.getFile( "rental_header.jpg" );
					// The PNG is tried only when getFile returns null for the JPEG; a non-null
					// JPEG file that does not exist on disk skips the PNG and leads to the home
					// screen.
					if ( imageFile == null ) {
						imageFile = Datastore.getFile( "rental_header.png" );
					}
					if ( imageFile != null && imageFile.exists() ) {
						intent = new Intent( act, RentalActivity.class );
						intent.putExtra( "EXTRA_IMAGE_PATH", imageFile.getAbsolutePath() );
					}
				}
			}

			// Every path that did not build the rental intent lands here, including non-rental
			// devices and a missing header image.
			if ( intent == null )
				intent = new Intent( act, HomeActivity.class  );

			act.startActivity( intent );

			// Pending in-app alerts are shown only when the alerts permission is already granted.
			if (PermissionUtil.checkSelfPermissions(act, PermissionUtil.Type.Alerts)) {
				InAppAlerts.popAlert(act);
			}

			BackgroundMediaHandler.init( act, 2, act.getResources().getString(com.brisalio.acoustiguidemobile.R.string.app_name));
		}

		// Returns false on every path, including after an activity has been started.
		return false;
	}
	@Override
	public void onStop( Autour act ) {
		super.onStop( act );
		// Media handler cleanup runs after the superclass has finished stopping.
		BackgroundMediaHandler.cleanup();
	}

	@Override
	public LoaderMediator createLoaderMediator() { return new AGMLoaderMediator(); }

	/**
	 *			Some usage patterns:
	 *
	 *			x-autour-{site}://stop/{id}
	 *			x-autour-{site}://stop-code/{code}
	 */
	public static List<Stop> getStopsForUri( String str ) {
		Uri u = Uri.parse( str );

		if ( u == null || u.getScheme() == null || !u.getScheme().equals( "x-autour-" + config.getSiteIdentifier() ) )
			return Collections.emptyList();

		List<String> segs = u.getPathSegments();
		if ( "stop".equals( u.getHost() ) && segs.size() == 1 ) {
			// A non-numeric id segment makes parseLong throw NumberFormatException, which this
			// method does not catch.
			long id = Long.parseLong( segs.get(0), 10 );
			// A stop is returned only if the id belongs to a Stop and Util.byLanguage gives a
			// non-null result for its version's i18n data; otherwise the empty list below is
			// returned.
			if ( Datastore.typeFor(id) == Stop.class && Util.byLanguage( Datastore.getVersionById( id, Stop.class ).i18n ) != null )
					return Collections.singletonList( Datastore.getStopById( id ) );
		}
		else if ( "stop-code".equals( u.getHost() ) && segs.size() == 1 ) {
			return Datastore.lookupStopsByCode( segs.get(0) );
		}
		return Collections.emptyList();
	}

	public static boolean launchUri( Context context, String str ) {
		try {
			Uri uri = Uri.parse( str );
			// Only schemes starting with http, such as http and https, open the in-app browser;
			// other schemes do nothing. A string without a scheme gives a null getScheme, and the
			// resulting exception is caught and printed.
			if ( uri.getScheme().startsWith( "http" ) ) {
				Intent intent = new Intent( context, InAppBrowser.class );
				intent.putExtra( "url", str );
				context.startActivity( intent );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		// The result is false whether or not the browser was opened.
		return false;
	}

	@Override
	public boolean resetConfiguration( Activity activity, Configuration newConfig )
	{
		boolean activityReset = super.resetConfiguration( activity, newConfig );
		// Acts only on a tablet whose new configuration is not already extra-large. Rewriting the
		// size bits then needs an activity reset, so true is returned even when the superclass
		// returned false.
		if ( ( newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) != Configuration.SCREENLAYOUT_SIZE_XLARGE && Platform.isTabletDevice(activity))
		{
			newConfig.screenLayout = ( newConfig.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK ) | Configuration.SCREENLAYOUT_SIZE_XLARGE;
			activityReset = true;
		}

		return activityReset;
	}

	/**
	 * Static, so it is lost when the process exits; the IS_RESTART extra carries the same signal
	 * into the relaunched process.
	 */
	protected static boolean isRestarted = false;
	public static void resetRentalApp() {
		isRestarted = true;

		RentalActivity.resetRentalSplash();

		Context context = Autour.getAndroidApplication();
		Intent intent = new Intent( context, Autour.class  );
		intent.putExtra( "com.brisalio.autour.RESTART_APP", true );
		intent.putExtra( IS_RESTART, true );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		PendingIntent pendingIntent = PendingIntent.getActivity( context, 1, intent, 0 );

		AlarmManager mgr = ( AlarmManager )Autour.getActivityContext().getSystemService( Context.ALARM_SERVICE );
		// The alarm launches the PendingIntent 1 ms from now, so Autour starts again in a new task
		// after System.exit ends this process; the alarm has to be set before exiting.
		mgr.set( AlarmManager.RTC, System.currentTimeMillis() + 1, pendingIntent );
		System.exit( 0 );
	}
}
