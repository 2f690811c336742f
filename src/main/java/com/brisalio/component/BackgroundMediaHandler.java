/*
 * Shows playback controls outside the app while AudioController is playing, and pauses playback on
 * audio focus loss or an incoming call. init creates a single static instance and registers it as
 * an audio listener and a call-state listener. onPause then adds a notification and, where enabled
 * and supported, lockscreen controls; onResume removes them again. Playback events keep the
 * lockscreen state in step, and a stop, unload or finish removes the background controls and gives
 * up audio focus. The static cleanup undoes everything and pauses playback.
 */
package com.brisalio.component;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteControlClient.MetadataEditor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.brisalio.component.AudioController.AudioPlayerListener;
import com.brisalio.component.AudioController.Event;

/**
 * Use init() to get notifications and such to show when app is in background. Requires the AudioService.
 */
public class BackgroundMediaHandler implements OnAudioFocusChangeListener, AudioPlayerListener {
	/**
	 * Bit flags for the handlers argument, combined with OR; HANDLER_NONE shows nothing in the
	 * background.
	 */
	public static final int HANDLER_NONE = 0;
	
	@SuppressLint("InlinedApi")
	public static final int HANDLER_NOTIFICATION_CONTROLS = 0x1;

	public static final int HANDLER_LOCKSCREEN_CONTROLS = 0x2;
	
	public static void init(Context context, int handlers, String appName) {
		// Any previous instance is torn down first so its listeners and controls are not left
		// behind. The application context is kept because it outlives the calling activity.
		cleanup();
		instance = new BackgroundMediaHandler(context.getApplicationContext(), handlers, appName);
		instance.init();
	}

	public static void cleanup() {
		if(instance != null) {
			instance.cleanup(true);
		}
	}
	
	public static void onPause() {
		if(instance != null) {
			instance.startBackgroundHandlers();
		}
	}

	public static void onResume() {
		if(instance != null) {
			instance.cleanup(false);
		}
	}
	
	private BackgroundMediaHandler(Context context, int handlers, String appName) {
		this.context = context;
		// RemoteControlClient exists only from API 14, so older devices have the lockscreen bit
		// cleared; for example, handlers 0x3 on API 10 becomes 0x1.
		this.handlers = Build.VERSION.SDK_INT < 14 ? handlers & ~HANDLER_LOCKSCREEN_CONTROLS : handlers;
		this.appName = appName;
	}
	
	public void init() {
		AudioController.get().addListener(this);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@SuppressLint("NewApi")
	public void startBackgroundHandlers() {
		// Nothing is shown if playback is paused or stopped when the app goes to the background.
		if(AudioController.get().isPlaying()) {
			if((handlers & HANDLER_NOTIFICATION_CONTROLS) != 0) {
				// One pending intent serves the tap, the swipe-away and the pause button, so each
				// one sends the same stop action to AudioService.
				Intent intent = new Intent("com.brisalio.component.AudioService.ACTION_STOP", null, context, AudioService.class);
				PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, 0);
				Notification n = new NotificationCompat.Builder(context)
		        	.setContentTitle(appName)
		        	.setContentText(AudioController.get().getTrackName())
		        	.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
		        	.setAutoCancel(true)
		        	.setContentIntent(pendingIntent)
		        	.setDeleteIntent(pendingIntent)
		        	.addAction(android.R.drawable.ic_media_pause, "", pendingIntent)
		        	.build();
		        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // cleanup cancels by this class-name tag and id 0, so the two must stay in step.
		        nm.notify(getClass().getName(), 0, n);
			}
			if((handlers & HANDLER_LOCKSCREEN_CONTROLS) != 0) {
				// Media buttons are routed both through this dynamically registered receiver and
				// through the component registered with AudioManager. cleanup undoes both; a
				// non-null receiver field marks that it must.
				receiver = new AudioBroadcastReceiver();
				context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.registerMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));
				PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context,
						0,
						new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, AudioBroadcastReceiver.class),
						0);
				rcc = new RemoteControlClient(mediaPendingIntent);
				rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);			
				rcc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
		                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
		                | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
				rcc.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, AudioController.get().getTrackName())
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, appName)
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, AudioController.get().getDuration())
					.putBitmap(MetadataEditor.BITMAP_KEY_ARTWORK, AudioController.get().getTrackArt())
					.apply();
				am.registerRemoteControlClient(rcc);
			}
		}
	}

	/**
	 * Removes the notification and any lockscreen controls. A global cleanup also pauses playback
	 * and detaches the audio and call-state listeners. onResume passes false, so the handler stays
	 * attached.
	 */
	public void cleanup(boolean global) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(getClass().getName(), 0);
		if(rcc != null) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.unregisterMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));
			am.unregisterRemoteControlClient(rcc);
			rcc = null;
		}
		if(receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		if(global) {
			AudioController.get().pause();
			AudioController.get().removeListener(this);
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onAudioEvent(Event event) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// PLAYSTATE_ERROR marks "no state change" for events not mapped below
		int state = RemoteControlClient.PLAYSTATE_ERROR;
		// LOADED is not mapped and keeps the error marker, so it changes nothing.
		switch(event) {
		case STARTED:
			// Focus is requested on each start; changes then reach onAudioFocusChange.
			am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			state = RemoteControlClient.PLAYSTATE_PLAYING;
			break;
		case PAUSED:
			state = RemoteControlClient.PLAYSTATE_PAUSED;
			break;
		case STOPPED:
		case UNLOADED:
		case FINISHED:
			state = RemoteControlClient.PLAYSTATE_STOPPED;
			break;
		}
		if(rcc != null && state != RemoteControlClient.PLAYSTATE_ERROR) {
			rcc.setPlaybackState(state);
		}
		// A stopped, unloaded or finished track ends background presentation. The controls go away
		// and focus is returned, but the handler stays registered.
		if(state == RemoteControlClient.PLAYSTATE_STOPPED) {
			cleanup(false);
			am.abandonAudioFocus(this);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Every change other than a full gain pauses playback, including transient loss and duck
		// requests. Regaining focus does not resume.
		if(focusChange != AudioManager.AUDIOFOCUS_GAIN) {
			AudioController.get().pause();
		}
	}

	private static BackgroundMediaHandler instance;
	
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only a ringing call pauses; answering or ending a call changes nothing here.
			if(state == TelephonyManager.CALL_STATE_RINGING) {
				AudioController.get().pause();
			}
		}
	};

	Context context;
	@SuppressLint("InlinedApi")
	int handlers;
	String appName;
	
	AudioBroadcastReceiver receiver;
	/**
	 * Non-null only while lockscreen controls are registered.
	 */
	RemoteControlClient rcc;
}
