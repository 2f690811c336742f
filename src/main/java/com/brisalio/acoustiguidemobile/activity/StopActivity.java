/*
 * Shows one tour stop. onCreate resolves the stop and its tour from intent extras, hands both to
 * the header, section and footer views, and has the footer pass section changes to the other two.
 * onStart logs a timed analytics event and may start autoplay once per activity instance. An
 * orientation listener, enabled only between onResume and onPause, plays a pending video when the
 * device turns sideways. Camera and photo results become a content Uri that the header shares, and
 * static helpers launch the zoom, video and map screens.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.acoustiguidemobile.views.StopFooterView;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.acoustiguidemobile.views.StopSectionView;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.VideoPlayerActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class StopActivity extends AudioActivityBase implements AGMLoaderMediatorDelegate {
    public static final String EXTRA_STOPID = "StopId";
    public static final String EXTRA_TOURID = "TourId";
	public static final String EXTRA_PLAYING_AUDIO_ID = "PlayingAudioID";
    public static final String FORCE_AUTOPLAY = "ForceAutoPlay";
    /**
     * Set from the FORCE_AUTOPLAY extra; in onStart it starts autoplay even when the stop autoplay
     * setting is off.
     */
    private boolean forceVideoAutoPlay;

	private Tour tour;
    private Stop.StopByLanguage localeStop;
    private long stopId;
    /**
     * True means a video is armed to play on the next landscape reading. It is set in onStart for
     * video stops without autoplay and on every portrait reading, and cleared once playVideo runs,
     * so one turn plays once.
     */
    private boolean videoReadPlay = false;
	
    private OrientationEventListener orientationListener;
	
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.layout_stop);

		// A missing extra defaults to 0.
		stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
        Stop stop = Datastore.getStopById(stopId);
        long tourId = getIntent().getLongExtra(EXTRA_TOURID, 0);
        forceVideoAutoPlay = getIntent().getBooleanExtra(FORCE_AUTOPLAY, false);

        // A tour id of 0 means none was given, so the tour is derived from the stop instead.
        if (tourId != 0) {
            tour = Datastore.getTour(tourId);
        }
        else {
            tour = TourData.tourByStop(stop);
        }

        final StopSectionView sectionView = (StopSectionView)findViewById(R.id.section_view);
        StopHeaderView header = (StopHeaderView)findViewById(R.id.header);
        StopFooterView footer = (StopFooterView)findViewById(R.id.footer);

		// localeStop can be null; the title is then left unset, and onStart logs an empty name.
		localeStop = Util.byLanguage(stop.i18n);
		if (localeStop != null) {
			setTitle(AMConfig.htmlLight(localeStop.title));
		}

		header.setTourAndStop(tour, stop);
		sectionView.setTourAndStop(tour, stop, getIntent().getLongExtra(EXTRA_PLAYING_AUDIO_ID, 0));
		footer.setTourAndStop(tour, stop);

		// The footer notifies the section view and the header of section changes, which keeps all
		// three on the same section.
		footer.addSectionListener(sectionView);
		footer.addSectionListener(header);

		TourData.setStopVisitState(stopId);

		// The spinner is announced to accessibility services, while the time labels and seekbar
		// are hidden from them.
		ViewCompat.setImportantForAccessibility(findViewById(R.id.media_spinner), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_time_elapsed), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_time_remaining), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.player_seekbar), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Turning to landscape plays a pending video; turning back to portrait arms it again
        orientationListener = new OrientationEventListener(this) {
            public void onOrientationChanged(int orientation) {
                // Readings in 60–119 or 240–299 count as landscape, and readings in 330–359, 0–29
                // or 150–209 count as portrait. Anything between, such as 45 or 130, changes
                // nothing, so wobble near a boundary does not retrigger. Example: armed at 0,
                // turning to 90 plays once; 95 then does nothing until a portrait reading re-arms.
                // ORIENTATION_UNKNOWN (-1) is below 30, so it re-arms.
                if ((orientation >= 60 && orientation < 120) || (orientation >= 240 && orientation < 300)) {
                    if (videoReadPlay) {
                        videoReadPlay = false;
                        sectionView.playVideo();
                    }
                } else if (orientation >= 330 || orientation < 30 || (orientation >= 150 && orientation < 210)){
                    videoReadPlay = true;
                }

            }
        };
	}
    
    /**
     * Request code for the camera; results with code 9 carry a photo Uri string instead.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 100;
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_IMAGE_CAPTURE) {
			if(resultCode == RESULT_OK){
                // The Uri comes from the result data first. Failing that, an inline bitmap in the
                // "data" extra is saved to MediaStore, or the newest external image is taken; u
                // can still be null when it reaches sharePhoto.
                Uri u = data.getData();
                if (u == null && "inline-data".equals(data.getAction()) && data.getExtras().containsKey("data")) {
                	Bitmap bp = (Bitmap) data.getExtras().get("data");
                	u = getImageUri(getContentResolver(), bp);
                } else if (u == null && MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
                    String[] projection = {MediaStore.Images.ImageColumns._ID };
                	// Sorting by DATE_ADDED descending puts the most recently added image in the
                	// first row, which is taken as the captured photo.
                	Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                    if (cursor != null) {
	                   	if ( cursor.moveToFirst() ) {
	                    	String id = cursor.getString( 0 );
		
	                        Uri baseUri = Uri.parse( "content://media/external/images/media" );
	                        u = Uri.withAppendedPath( baseUri, id );
                    	}
	
                        cursor.close();
                	}
                }
                StopHeaderView header = (StopHeaderView)findViewById(R.id.header);
                header.sharePhoto(u);
            }
		} else if (requestCode == 9 && data != null) {
            String uriString = data.getStringExtra("PhotoUri");
            if (!TextUtils.isEmpty(uriString)) {
                Uri u = Uri.parse(uriString);
                StopHeaderView header = (StopHeaderView)findViewById(R.id.header);
                header.sharePhoto(u);
            }
        }
	}

	/**
	 * Inserts the bitmap into MediaStore under the title "Title" and returns its Uri, or null when
	 * insertImage returns no path.
	 */
	private Uri getImageUri(ContentResolver cr, Bitmap inImage) {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    String path = MediaStore.Images.Media.insertImage(cr, inImage, "Title", null);
	    return path == null ? null : Uri.parse(path);
	}
	
	@Override
	protected void onPause() {
		// Stops orientation callbacks while the activity is not in front, so a video cannot start
		// in the background.
		orientationListener.disable();
		super.onPause();
	}
	
	protected void onResume() {
		orientationListener.enable();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The event is timed, and onStop ends it, so its duration covers the time the stop was on
		// screen.
		ImmutableMap<String,String> parms = new ImmutableMap.Builder<String, String>()
			.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_ID, String.valueOf(stopId))
			.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_NAME, (localeStop == null ? "" : localeStop.title))
			.put(Flurry.FLURRY_EVENT_STOP_VIEWED_PARAM_LANGUAGE, Datastore.get_language())
			.build();
		FlurryAgent.logEvent(Flurry.FLURRY_EVENT_STOP_VIEWED, parms, true);

        StopSectionView section = (StopSectionView)findViewById(R.id.section_view);
		// isAutoStartedYet limits autoplay to once per instance, so a later onStart, such as after
		// returning from zoom, does not restart it. If audio is already playing, play(false) is
		// used and setFlurryStarted(true) is set; otherwise play(true) is used.
		if ((AMConfig.isStopAudioAutoPlayEnabled() || forceVideoAutoPlay) && !isAutoStartedYet) {
            if (AudioController.get().isPlaying()) {
                section.setAudioAutoPlayed(false);
                section.play(false);
                section.setFlurryStarted(true);
            } else {
                section.setAudioAutoPlayed(true);
                section.play(true);
            }
            isAutoStartedYet = true;
		} else if (section.isVideoStop()) {
            videoReadPlay = true;
        }
	}
	
	@Override
	protected void onStop() {
		FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_STOP_VIEWED);
		super.onStop();
	}
	
	public void onBack(View v) {
		// a back button tagged "x" goes through onBackPressed instead of just finishing
		String tag = (String)((ThemedImageView)((StopHeaderView)findViewById(R.id.header)).findViewById(R.id.back)).getTag();
		if ("x".equals(tag)) {
			onBackPressed();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
        // The header gets first chance to consume back, then the footer; the activity finishes
        // only if neither does.
        boolean handled = ((StopHeaderView)findViewById(R.id.header)).onBack();
        if (!handled) {
            handled = ((StopFooterView)findViewById(R.id.footer)).onBack();
        }
        if (!handled) {
            finish();
        }
    }

    private boolean isAutoStartedYet = false;
    /**
     * Set by startZooming and cleared in resetActivityTranistionFlags; while set,
     * shouldContinuePlayingOnStop returns true so audio keeps running behind the zoom screen.
     */
    boolean launchedZoom = false;
	public static void startZooming(Context context, Stop stop, int section_index, int image_index) {
        // The context must be a StopActivity or this cast throws.
        StopActivity stopActivity = (StopActivity)context;
        // Audio is paused before zooming unless the continue-play-on-zoom setting is on.
        if (!AMConfig.isContinuePlayOnZoomEnabled()) {
			AudioController.get().pause();
		}
        stopActivity.launchedZoom = true;
		Intent intent = new Intent(context, ZoomActivity.class);
		intent.putExtra("StopId", stop.uid);
		intent.putExtra("SectionIndex", section_index);
		intent.putExtra("ImageIndex", image_index);
		context.startActivity(intent);
	}

	@Override
	protected boolean shouldUnloadAudioOnStop() {
		return goingBack;
	}
	
	@Override
	protected boolean shouldContinuePlayingOnStop() {
		long audioID = getIntent().getLongExtra(EXTRA_PLAYING_AUDIO_ID, 0);
		StopSectionView sectionView = (StopSectionView)findViewById(R.id.section_view);
		// Audio keeps playing after stop when zoom was launched, or when going back and the audio
		// id from the intent is positive and matches the section's loaded audio. With the extra
		// missing, the id is 0, so only launchedZoom can give true.
		return (goingBack && (audioID > 0) && (audioID == sectionView.getLoadedAudioID())) || launchedZoom;
	}
	
	@Override
	protected void resetActivityTranistionFlags() {
        launchedZoom = false;
		super.resetActivityTranistionFlags();
	}
	
	public static void startVideo(Context context, Stop.StopSectionByLanguage section) {
		// With no file record for the section media, no player is launched.
		FileVersion file = Datastore.get_file(section.media);
		if (file != null) {
			Uri uri = getVideoUri(file);
			Intent playVideo = new Intent(context, VideoPlayerActivity.class);
	    	playVideo.setData(uri);
	    	context.startActivity(playVideo);
		}
	}

	/**
	 * A file present on the device is played directly; otherwise the stream address built from the
	 * file record is used. A null file gives a null Uri.
	 */
	public static Uri getVideoUri(FileVersion file) {
		Uri uri = null;
		if (file != null) {
			File fileToPlay = Platform.getFile(file.get_path());
			if (fileToPlay != null && fileToPlay.exists()) {
				uri = Uri.fromFile(fileToPlay);		
			} else {
				uri = Uri.parse(Hosts.address_for_video_stream(file));
			}
		}
		return uri;
	}

	/**
	 * Called as the loader delegate; the header refreshes its buttons from the updated record.
	 */
	@Override
	public void applicationRecordWasUpdated() {
		((StopHeaderView)findViewById(R.id.header)).updateButtons();	
	}
	
	public static void showOnMap(Context context, Tour tour, Stop stop) {
        SiteMap map = null;
        // A local site map is looked up only when online maps are off or the tour has offline maps
        // enabled. The online map screen is chosen only when online maps are on, the tour is a GPS
        // tour and no local map was found. Example: online on, GPS tour, offline maps off leaves
        // map null and opens ShowOnOnlineMapActivity.
        if (!AMConfig.isOnlineMapEnabled() || TourData.isOfflineMapEnabled(tour)) {
		    String map_name = MapUtil.mapNameFromStop(stop);
		    if (map_name != null) {
			    map = Datastore.getVersionByName(map_name, SiteMap.class);
		    }
        }
	    Intent intent = new Intent(context, (AMConfig.isOnlineMapEnabled() && TourData.isGPSTour(tour) && map == null 
	    	? ShowOnOnlineMapActivity.class : ShowOnMapActivity.class));
	    intent.putExtra("StopId", stop.uid);
	    intent.putExtra("TourId", tour.uid);
	    context.startActivity(intent);
	}

}
