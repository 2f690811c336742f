package com.brisalio.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives the actions of the background-audio notification (BackgroundMediaHandler): ACTION_STOP
 * stops the playing audio, which also takes the notification away.
 */
public class AudioService extends Service {
	public static final String ACTION_STOP = "com.brisalio.component.AudioService.ACTION_STOP";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			AudioController.get().stop();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
