package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.brisalio.component.AssetTypeface;
import com.brisalio.util.ExclusiveManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Hosts a MediaPlayer behind a play/pause button and a seek bar. While a player is loaded, a
 * worker thread runs this class's run() and refreshes the seek bar every DELAY ms.
 */
public class AudioPlayer extends FrameLayout implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable {
	private static final String TAG = null;

	private static final long DELAY = 250; // in ms
	private static final int TIME_BUBBLE_DISMISS_TIMEOUT = 2000;

	public static enum Event {
		STARTED, PAUSED, STOPPED, FINISHED
	}

	private static final int MAX_PROGRESS = 100;

	private AudioPlayerListener m_listener;
	private MediaPlayer m_player;
	private File file;
	private SeekBar m_seekBar;
	private ImageButton m_playPauseButton;
	private boolean m_isLoaded = false;
	private Drawable m_playButtonDrawable;
	private Drawable m_pauseButtonDrawable;
	private Thread m_thread;
	private Drawable m_thumb;
	private Drawable m_progress;
	private Runnable exclusiveInterrupt;

	private Bitmap m_timeBubble = null;
	private Paint m_paint;
	private int m_timeBubbleYOffset;
	private long m_stopDragTimestamp;
	private int[] m_coords = new int[2];

	private boolean m_isDragging = false;
	private boolean m_isPlaying = false;

	public static interface AudioPlayerListener {
		public void onPlayerEvent(Event event);
	}

	public static interface AudioPlayerPositionListener extends AudioPlayerListener {
		public void onPlayerUpdate(int currentPosition, int duration);
	}

	/**
	 * Does not call init, so no layout is inflated and the control fields stay null.
	 */
	public AudioPlayer(Context context) {
		super(context);
	}

	public AudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Get state of attributes set in XML

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AudioPlayer);

		m_playButtonDrawable = attributes.getDrawable(R.styleable.AudioPlayer_playButton);
		m_pauseButtonDrawable = attributes.getDrawable(R.styleable.AudioPlayer_pauseButton);
		m_thumb = attributes.getDrawable(R.styleable.AudioPlayer_thumb);
		m_progress = attributes.getDrawable(R.styleable.AudioPlayer_progress);
		// Any custom layout must contain views with the ids play_pause_btn and seekbar, since init
		// looks both up.
		int layoutResID = attributes.getResourceId(R.styleable.AudioPlayer_player_layout, R.layout.audio_player_layout);
		int timeBubbleResId = attributes.getResourceId(R.styleable.AudioPlayer_timeBubble, 0);
		int timeBubbleFontSize = attributes.getDimensionPixelSize(R.styleable.AudioPlayer_timeBubbleFontSize,
				context.getResources().getDimensionPixelSize(R.dimen.audio_player_time_bubble_default_font_size));
		String timeBubbleTypefaceName = attributes.getString(R.styleable.AudioPlayer_timeBubbleTypefaceFilename);
		m_timeBubbleYOffset = attributes.getDimensionPixelSize(R.styleable.AudioPlayer_timeBubbleYOffset, 0);
		attributes.recycle();

		// Load the XML structure
		View.inflate(context, layoutResID, this);

		// TODO:  Add an item to the XML to disable this, for situations when both the player and the data
		// are held within the same composite ViewGroup such that the entire ViewTree is redrawn with
		// every seekbar move.
		setWillNotDraw(false);

		// Setup media controls
		m_playPauseButton = (ImageButton) findViewById(R.id.play_pause_btn);
		m_playPauseButton.setOnClickListener(this);

		m_seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (m_thumb != null) {
			m_seekBar.setThumb(m_thumb);
		}
		if (m_progress != null) {
			m_seekBar.setProgressDrawable(m_progress);
		}
		m_seekBar.setOnSeekBarChangeListener(this);

		// A resource id of 0 means no time bubble; m_paint is then null too, and dispatchDraw
		// checks m_timeBubble before using either.
		if (timeBubbleResId > 0) {
			m_timeBubble = BitmapFactory.decodeResource(getResources(), timeBubbleResId);
			m_paint = new Paint();
			m_paint.setTextAlign(Paint.Align.CENTER);
			m_paint.setTextSize(timeBubbleFontSize);
			m_paint.setColor(0xFF000000);
			Typeface tf = AssetTypeface.getTypeface(context, timeBubbleTypefaceName);
			if (tf != null) {
				m_paint.setTypeface(tf);
			}
		} else {
			m_timeBubble = null;
			m_paint = null;
		}

		// Controls start rewound and disabled until a player is loaded.
		resetControls();
		enableControls(false);
	}

	public void setListener(AudioPlayerListener listener) {
		m_listener = listener;
	}

	/**
	 * Takes a player that is already prepared, possibly playing, so onPrepared is called directly
	 * below to start the worker thread. After this, unloadPlayer releases the player and
	 * detachPlayer hands it back.
	 */
	public void loadPlayer(MediaPlayer player) {
		unloadPlayer();

		synchronized (this) {
			m_player = player;
			m_isPlaying = player.isPlaying();

			configureLoadedPlayer();
			if (!m_isPlaying) {
				resetControls();
			} else {
				if (m_pauseButtonDrawable != null) {
					m_playPauseButton.setImageDrawable(m_pauseButtonDrawable);
				}
				m_playPauseButton.setSelected(true);
			}

			// Call AudioPlayer.onPrepared to trigger launch of worker thread
			onPrepared(player);
		}
	}

	/**
	 * Prepares synchronously and returns false on any failure. The file is remembered so
	 * onAttachedToWindow can load it again.
	 */
	public boolean loadPlayer(File file) {
		unloadPlayer();

		synchronized (this) {
			FileInputStream inputStream = null;
			boolean sourceSet = false;
			try {
				m_player = new MediaPlayer();
				this.file = file;
				inputStream = new FileInputStream(file);
				m_player.setDataSource(inputStream.getFD());
				sourceSet = true;
			} catch (IllegalStateException e) {
				Log.d(TAG, "IllegalStateException: " + e.getMessage());
				return false;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "IllegalArgumentException: " + e.getMessage());
				return false;
			} catch (SecurityException e) {
				Log.d(TAG, "SecurityException: " + e.getMessage());
				return false;
			} catch (IOException e) {
				Log.d(TAG, "IOException: " + e.getMessage());
				return false;
			} finally {
				if (!sourceSet && m_player != null) {
					m_player.release();
					m_player = null;
				}
				// Closing the stream once setDataSource has returned is allowed; MediaPlayer no
				// longer needs the caller's descriptor.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}

			// The prepared listener must be registered before prepare(), because its callback
			// starts the worker thread.
			configureLoadedPlayer();
			try {
				m_player.prepare();
			} catch (Exception e) {
				Log.d(TAG, "Exception: " + e.getMessage());
				unloadPlayer();
				return false;
			}
		}

		resetControls();
		return true;
	}

	/**
	 * Sets m_isLoaded, the flag the worker loop, getFormattedTime and dispatchDraw all test.
	 */
	protected void configureLoadedPlayer() {
		if (null == m_player) {
			return;
		}
		m_player.setOnPreparedListener(this);
		m_player.setOnCompletionListener(this);

		enableControls(true);
		m_isLoaded = true;
	}

	private void resetControls() {
		if (m_playButtonDrawable != null) {
			m_playPauseButton.setImageDrawable(m_playButtonDrawable);
		}
		m_playPauseButton.setSelected(false);
		m_seekBar.setProgress(0);
	}

	private void enableControls(boolean enable) {
		m_playPauseButton.setEnabled(enable);
		// Re-set the drawable so it picks up the new state.
		Drawable d = m_playPauseButton.getDrawable();
		m_playPauseButton.setImageDrawable(null);
		m_playPauseButton.setImageDrawable(d);

		m_seekBar.setEnabled(enable);
	}

	public void unloadPlayer() {
		cleanupPlayer(true);
	}

	/**
	 * Remove the internal MediaPlayer from the AudioPlayer and reset UI. Caller is responsible for player cleanup.
	 * 
	 * @return the MediaPlayer that was held internally, or null if there was no loaded MediaPlayer.
	 */
	public MediaPlayer detachPlayer() {
		return cleanupPlayer(false);
	}

	/**
	 * Reset the state and clean up the <code>MediaPlayer</code>, if appropriate.
	 * 
	 * Joins the worker thread if one is currently running.
	 * 
	 * @param shouldReleasePlayer
	 *            whether the <code>MediaPlayer</code> should be released
	 * @return the <code>MediaPlayer</code>, or null if none was loaded.
	 */
	private MediaPlayer cleanupPlayer(boolean shouldReleasePlayer) {
		// Returns null without side effects when nothing is loaded.
		MediaPlayer playerOld = null;
		Thread threadOld;
		synchronized (this) {
			if (!m_isLoaded) {
				return playerOld;
			}
			m_isLoaded = false;
			m_isPlaying = false;

			playerOld = m_player;
			threadOld = m_thread;
			m_player = null;
			m_thread = null;
			// Backdates the drag-end time by the full dismiss timeout so the time bubble stops
			// drawing at once.
			m_stopDragTimestamp = System.currentTimeMillis() - TIME_BUBBLE_DISMISS_TIMEOUT;
		}

		// The join must happen outside the lock. The worker takes this monitor to read m_isLoaded,
		// so joining while holding it would deadlock.
		if (threadOld != null) {
			// Join the thread while it can do nothing but exit.
			try {
				threadOld.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// playerOld is non-null here, because m_isLoaded is only set after a player has been
		// stored.
		if (shouldReleasePlayer) {
			playerOld.setOnPreparedListener(null);
			playerOld.setOnCompletionListener(null);
			playerOld.release();

			exclusiveInterrupt = null;
		}

		// Invoke the UI outside the synchronized block, to reduce possible deadlock
		enableControls(false);

		return playerOld;
	}

	/**
	 * Only players loaded from a file come back. They return paused at position 0.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Recreate the player
		if (file != null && m_player == null) {
			loadPlayer(file);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		unloadPlayer();
	}

	@Override
	public void onClick(View v) {
		if (v == m_playPauseButton) {
			if (!m_player.isPlaying()) {
				startPlayer();
			} else {
				pause();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (m_player == null) {
			return;
		}

		// updateSeekBar's own setProgress calls also land here; without this check every poll
		// would seek the player.
		if (fromUser) {
			// adjust the progress bar
			int duration = m_player.getDuration();
			// Maps 0..MAX_PROGRESS onto milliseconds, e.g. 40 of a 180000 ms track gives 72000.
			// The int product stays in range only for durations up to 21474836 ms.
			m_player.seekTo((progress * duration) / MAX_PROGRESS);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		m_isDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		m_isDragging = false;
		// Keeps the time bubble visible for TIME_BUBBLE_DISMISS_TIMEOUT ms after the drag ends.
		m_stopDragTimestamp = System.currentTimeMillis();
	}

	/**
	 * Each call starts a new worker thread. The thread ends once m_isLoaded is false.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// TODO a thread pool may be necessary when there are more AudioPlayers that can exist at once
		m_thread = new Thread(this, "SeekBarUpdater");
		m_thread.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		resetPlayer();

		if (m_listener != null) {
			m_listener.onPlayerEvent(Event.FINISHED);
		}
	}

	public synchronized void startPlayer() {
		if (null != m_player && !m_isPlaying) {
			// The runnable pauses this player. It is kept in exclusiveInterrupt, which is cleared
			// on pause, stop and release.
			ExclusiveManager.get().beginExclusiveAccess(ExclusiveManager.Access.AUDIO, exclusiveInterrupt = new Runnable() {
				@Override
				public void run() {
					pause();
				}
			});
			m_isPlaying = true;
			m_player.start();
			if (m_pauseButtonDrawable != null) {
				m_playPauseButton.setImageDrawable(m_pauseButtonDrawable);
			}
			m_playPauseButton.setSelected(true);

			if (m_listener != null) {
				m_listener.onPlayerEvent(Event.STARTED);
			}
			notifyAll();
		}
	}

	/**
	 * Return the current playback position. Use of this method for AudioPlayer as a control is discouraged.
	 * 
	 * @return the current MediaPlayback playback position
	 */
	public synchronized int getCurrentPosition() {
		return m_player != null ? m_player.getCurrentPosition() : 0;
	}

	/**
	 * Seek to the specified playback position. Use of this method for AudioPlayer as a control is discouraged.
	 * 
	 * @param msec
	 *            the new position to play from
	 */
	public synchronized void seekTo(int msec) {
		if (m_player != null) {
			m_player.seekTo(msec);
		}
	}

	public synchronized void pause() {
		if (m_player != null && m_isPlaying) {
			m_isPlaying = false;
			m_player.pause();
			exclusiveInterrupt = null;
			if (m_playButtonDrawable != null) {
				m_playPauseButton.setImageDrawable(m_playButtonDrawable);
			}
			m_playPauseButton.setSelected(false);

			if (m_listener != null) {
				m_listener.onPlayerEvent(Event.PAUSED);
			}
			notifyAll();
		}
	}

	public synchronized void stop() {
		if (m_player != null && m_isPlaying) {
			m_isPlaying = false;
			m_player.pause();
			m_player.seekTo(0);
			exclusiveInterrupt = null;
			if (m_playButtonDrawable != null) {
				m_playPauseButton.setImageDrawable(m_playButtonDrawable);
			}
			m_playPauseButton.setSelected(false);

			if (m_listener != null) {
				m_listener.onPlayerEvent(Event.STOPPED);
			}
			notifyAll();
		}
	}

	/**
	 * Rewinds to 0 without stopping the player; seekTo re-enters this monitor.
	 */
	private synchronized void resetPlayer() {
		m_isPlaying = false;
		resetControls();
		seekTo(0);
	}

	private synchronized void updateSeekBar() {
		/*
		 * Use of zero values for duration as well as position when {@link MediaPlayer} isn't loaded
		 * is done to remove the need for listening to all {@link MediaPlayer} event for {@link AudioPlayer}
		 * to maintain an always up to date state of loaded player.
		 * 
		 * Since if this method is called when player isn't loaded than UI state synchronization
		 * operation is irrelevant.
		 */
		int progress = 0, position = 0, duration = 0;
		if (m_player != null) {
			position = m_player.getCurrentPosition();
			duration = m_player.getDuration();
			// Percentage of the track, e.g. 45000 of 180000 ms gives 25. With zero duration and
			// zero position the ratio is NaN, which Math.round turns into 0.
			progress = Math.round(((float) position / duration) * MAX_PROGRESS);
		}

		m_seekBar.setProgress(progress);

		// Runs on the worker thread, so the position callback is posted to the UI thread.
		if (m_listener instanceof AudioPlayerPositionListener) {
			// Invoke the UI outside the synchronized block, to reduce possible deadlock.
			final int positionUpdate = position;
			final int durationUpdate = duration;
			AudioPlayer.this.post(new Runnable() {
				@Override
				public void run() {
					// Re-checked because the listener may be replaced before the posted runnable
					// runs.
					if (m_listener instanceof AudioPlayerPositionListener) {
						((AudioPlayerPositionListener) m_listener).onPlayerUpdate(positionUpdate, durationUpdate);
					}
				}
			});
		}
	}

	/**
	 * Obtain the current playback position in the form <tt>m:ss</tt>. The <tt>ss</tt> segment is zero-padded.
	 * 
	 * Once you have called <tt>startPlayer()</tt>, this method is safe to call. If <tt>unloadPlayer()</tt> has been
	 * called, the format is for zero or unset.
	 * 
	 * @return a formatted string indicating the current playback position
	 */
	private synchronized String getFormattedTime() {
		int seconds = 0, minutes = 0;
		if (m_isLoaded) {
			// For example, 125400 ms gives "2:05". Minutes are not wrapped into hours, so 3725 s
			// gives "62:05".
			int currentSeconds = m_player.getCurrentPosition() / 1000;
			seconds = currentSeconds % 60;
			minutes = currentSeconds / 60;
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	@Override
	public void run() {
		// The loop checks m_isLoaded under the lock on every pass and exits within about DELAY ms
		// of cleanup. It sleeps outside the lock so UI calls are not held up. An interrupt is only
		// logged; the loop keeps running.
		while (true) {
			synchronized (this) {
				if (!m_isLoaded) {
					break;
				}
				updateSeekBar();
			}

			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (m_timeBubble != null && m_isLoaded
				&& (m_isDragging || System.currentTimeMillis() - m_stopDragTimestamp < TIME_BUBBLE_DISMISS_TIMEOUT)) {
			int width = m_seekBar.getWidth() - m_seekBar.getPaddingLeft() - m_seekBar.getPaddingRight();
			// Centres the bubble over the thumb. The literal 100F must equal MAX_PROGRESS. m_thumb
			// is dereferenced here, so a timeBubble attribute also needs a thumb attribute.
			int x = getPaddingLeft() + m_playPauseButton.getWidth() + Math.round(width * m_seekBar.getProgress() / 100F)
					+ m_thumb.getIntrinsicWidth() / 3 - m_timeBubble.getWidth() / 2;
			// Top edge of the seek bar's content, raised by m_timeBubbleYOffset. The bubble is
			// drawn above this line.
			int y = getHeight()
					/ 2
					- ((m_seekBar.getHeight() - m_seekBar.getPaddingBottom() - m_seekBar.getPaddingTop()) / 2 + m_timeBubbleYOffset);

			getLocationOnScreen(m_coords);

			canvas.drawBitmap(m_timeBubble, x, y - m_timeBubble.getHeight(), null);
			canvas.drawText(getFormattedTime(), x + m_timeBubble.getWidth() / 2, y - m_timeBubble.getHeight() / 2, m_paint);

			// Each draw invalidates the bubble's area again, so redraws continue until the
			// drag-end timeout hides it.
			int left = m_coords[0] + x;
			int top = m_coords[1] + y - m_timeBubble.getHeight();
			int right = left + m_timeBubble.getWidth();
			int bottom = top + m_timeBubble.getHeight();

			// invalidate the screen rect of the time bubble on the root view
			this.getRootView().invalidate(left, top, right, bottom);
		}
	}
}
