/*
 * Wraps one Android MediaPlayer for playing audio files and sends playback events and position
 * updates to registered listeners. loadPlayer replaces any current player, prepares it
 * synchronously and makes this object its prepared and completion listener. onPrepared then starts
 * a background thread that pushes the position every DELAY milliseconds until unloadPlayer clears
 * the loaded flag and joins that thread. Controls, listener dispatch and the updater all share
 * this object's monitor, and SeekBar drags by the user become seeks.
 */
package com.brisalio.component;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class AudioController implements OnCompletionListener, OnPreparedListener, OnSeekBarChangeListener, Runnable {

	public static interface AudioPlayerListener {
		public void onAudioEvent(Event event);
	}

	public static interface AudioPlayerPositionListener extends AudioPlayerListener {
		public void onAudioPositionUpdate(int position, int duration);
	}

	public enum Event {
		STARTED, PAUSED, STOPPED, FINISHED, LOADED, UNLOADED
	}

	/**
	 * Truncates to whole seconds: 125000 ms gives 125 s, which is 2 minutes and 5 seconds,
	 * formatted as 2:05. Minutes never wrap into hours.
	 */
	public static String msToString(int ms) {
		int seconds = ms/1000;
		int minutes = seconds/60;
		return String.format(Locale.US, "%d:%02d", minutes, seconds%60);
	}

	public synchronized void addListener(AudioPlayerListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(AudioPlayerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Reads the duration in milliseconds from the file's metadata without creating a player. Any
	 * failure is logged and yields 0, including a missing duration entry that makes parseInt
	 * throw; the stream and retriever are released either way.
	 */
	public static int getLength(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			retriever.setDataSource(fis.getFD());
			return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
			try {
				retriever.release();
			} catch (Exception e) {}
		}
		return 0;
	}

	public boolean loadPlayer(File file) {
		return loadPlayer(file, null, null);
	}
	
	public boolean loadPlayer(File file, String name, Bitmap art) {
		// Unloading runs before the lock is taken because unloadPlayer joins the updater thread,
		// which needs this same lock on each pass; joining while holding it would block both
		// threads.
		unloadPlayer();
		synchronized(this) {
			FileInputStream fis = null;
			try {
				m_player = new MediaPlayer();
				fis = new FileInputStream(file);
				m_player.setDataSource(fis.getFD());
			} catch (Exception e) {
				e.printStackTrace();
				if(m_player != null) {
					m_player.release();
					m_player = null;
				}
				return false;
			} finally {
				if(fis != null) {
					try { fis.close(); } catch (IOException e) {};
				}
			}
	
			// The controller is marked loaded before prepare, so if prepare throws the player
			// stays held and a later unloadPlayer still releases it.
			configureLoadedPlayer();
			try {
				m_player.prepare();
				m_trackName = name;
				m_trackArt = art;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	protected void configureLoadedPlayer() {
		if(m_player != null) {
			m_player.setOnPreparedListener(this);
			m_player.setOnCompletionListener(this);
			m_isLoaded = true;
		}
	}
	
	/**
	 * Fields are cleared under the lock so the updater's next check sees m_isLoaded false and
	 * returns. The join and release run after the lock is dropped so that thread can finish.
	 * Returns at once when nothing is loaded.
	 */
	public void unloadPlayer() {
		MediaPlayer playerOld; 
		Thread threadOld;
		synchronized(this) {
			if(!m_isLoaded) {
				return;
			}
			m_isLoaded = false;
			m_isPlaying = false;
			playerOld = m_player;
			threadOld = m_thread;
			m_player = null;
			m_thread = null;
			m_trackName = null;
			m_trackArt = null;
		}
		if(threadOld != null) {
			try {
				threadOld.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		playerOld.setOnPreparedListener(null);
		playerOld.setOnCompletionListener(null);
		playerOld.release();

		fireEvent(Event.UNLOADED);
	}
	
	public synchronized void startPlayer() {
		if (m_player != null && !m_isPlaying) {
			m_isPlaying = true;
			m_player.start();
			fireEvent(Event.STARTED);
			notifyAll();
		}
	}

	public synchronized int getCurrentPosition() {
		return m_player != null ? m_player.getCurrentPosition() : 0;
	}

	public synchronized int getDuration() {
		return m_player != null ? m_player.getDuration() : 0;
	}

	public synchronized String getTrackName() {
		return m_trackName;
	}

	public synchronized Bitmap getTrackArt() {
		return m_trackArt;
	}

	public synchronized boolean isPlaying() { return m_isPlaying; }
	public synchronized boolean isLoaded() { return m_isLoaded; }

	public synchronized void seekTo(int msec) {
		if (m_player != null) {
			m_player.seekTo(msec);
			fireProgress();
		}
	}

	public synchronized void pause() {
		if (m_player != null && m_isPlaying) {
			m_isPlaying = false;
			m_player.pause();
			fireEvent(Event.PAUSED);
			notifyAll();
		}
	}

	public synchronized void stop() {
		if (m_player != null) {
			m_isPlaying = false;
			// A stopped MediaPlayer must be prepared again before it can start, so re-preparing
			// here lets startPlayer play it again.
			m_player.stop();
			try {
				m_player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			fireEvent(Event.STOPPED);
			notifyAll();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		synchronized(this) {
			// The null check keeps one updater per load; only unloadPlayer clears m_thread.
			if(m_thread == null) {
				m_thread = new Thread(this, "SeekBarUpdater");
				m_thread.start();
			}
		}
		fireEvent(Event.LOADED);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Clears the playing flag and rewinds to 0, which also pushes a position update, before
		// FINISHED is sent.
		resetPlayer();
		fireEvent(Event.FINISHED);
	}

	private synchronized void fireEvent(Event event) {
		// Iterating over a copy lets a listener add or remove listeners inside its callback.
		for(AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(listeners)) {
			listener.onAudioEvent(event);
		}
	}

	private synchronized void fireProgress() {
		for(AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(listeners)) {
			if(listener instanceof AudioPlayerPositionListener) {
				((AudioPlayerPositionListener)listener).onAudioPositionUpdate(getCurrentPosition(), getDuration());
			}
		}
	}

	private synchronized void resetPlayer() {
		m_isPlaying = false;
		seekTo(0);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser) {
			// Maps bar progress to milliseconds: a duration of 200000, progress 50 and max 100
			// give 100000. The long multiply keeps duration times progress from overflowing int.
			// Only changes made by the user seek.
			int posNew = (int) (((long) getDuration() * progress) / seekBar.getMax());
			seekTo(posNew);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {}

	// Pushes position updates to listeners until the player is unloaded.
	@Override
	public void run() {
		while(true) {
			// The loaded check and the update share one lock hold, so no update runs after
			// unloadPlayer clears the state. The sleep is outside the lock so other calls get in
			// between ticks; an interrupt is logged and the loop continues.
			synchronized(this) {
				if(!m_isLoaded) {
					return;
				}
				fireProgress();
			}
			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lazily creates one shared controller on first call.
	 */
	public static AudioController get() {
		if(instance == null) {
			instance = new AudioController();
		}
		return instance;
	}

	public AudioController() {
		listeners = new LinkedList<AudioPlayerListener>();
	}
	private LinkedList<AudioPlayerListener> listeners;
	private MediaPlayer m_player;
	private Thread m_thread;
	private boolean m_isPlaying = false;
	private boolean m_isLoaded = false;
	private String m_trackName = null;
	private Bitmap m_trackArt = null;
	private static AudioController instance = null;
	/**
	 * 250 ms gives four position updates per second.
	 */
	private static final long DELAY = 250L;
}
