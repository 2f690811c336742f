/*
 * Downloads one audio file by id and tells registered listeners when it arrives. start() launches
 * a FileDownloadTask that is given a main-looper Handler; on completion, notifyListeners passes
 * each listener the id, the file and the force-play flag. Listeners are held weakly, so one no
 * longer referenced elsewhere drops out without removeListener; a caller must keep its own
 * reference while waiting. All public methods lock on the downloader.
 */
package com.brisalio.acoustiguidemobile.data;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.threading.FileDownloadTask;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class AudioDownloader {
	public static interface Listener {
		public void onAudioFileDownloaded(long audioId, File audioFile, boolean forcePlay);
	}

    private final Set<Listener> listeners;
	private long audioId;
	private boolean audioForcePlay = false;

    public AudioDownloader(final long audioId) {
		this.audioId = audioId;
		// A set backed by weak keys; adding the same listener twice keeps one entry.
		listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());
	}

	public AudioDownloader(final long audioId, final boolean forcePlay) {
		this.audioId = audioId;
		audioForcePlay = forcePlay;
		listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());
	}

    public synchronized void start() {

                        // Each call creates and starts a new task.
                        new FileDownloadTask(new Handler(Looper.getMainLooper()), audioId) {
                        @Override
						protected void onFileDownloaded(final File audioFile) {
                            AudioDownloader.this.notifyListeners(audioFile);
                        }
        }.start();
        
    }

    public synchronized void addListener(final Listener l) {
        listeners.add(l);
    }

    public synchronized void removeListener(final Listener l) {
        listeners.remove(l);
    }

    public synchronized long getAudioId() {
        return audioId;
    }

	public synchronized boolean getAudioForcePlay() {
		return audioForcePlay;
	}

    private synchronized void notifyListeners(final File audioFile) {
        for(final Listener l : listeners) {
            // The getters reenter the lock that this method already holds.
            l.onAudioFileDownloaded(getAudioId(), audioFile, getAudioForcePlay());
        }
    }
}
