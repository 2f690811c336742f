/*
 * Turns media button presses into calls on the shared AudioController.
 */
package com.brisalio.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/** Media buttons (headset, lock screen controls) for the audio playing in the background. */
public class AudioBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
		final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Acting only on key-down events makes each press act once and not again on release.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
		final AudioController controller = AudioController.get();
		switch (event.getKeyCode()) {
		// The headset button and play/pause both toggle, pausing while audio plays and starting it
		// otherwise.
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			if (controller.isPlaying()) {
				controller.pause();
			} else {
				controller.startPlayer();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			controller.startPlayer();
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			controller.pause();
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			controller.stop();
			break;
		}
	}
}
