/*
 * Plays short audio cues, such as the chime for an automatically triggered stop, through cached
 * MediaPlayer instances. All player work runs on one background thread. The player map is
 * therefore touched only from that thread, and cues are handled one at a time. The calling thread
 * waits up to 500 ms for each cue before giving up.
 */
package com.brisalio.acoustiguidemobile.data;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Utility for playing short audio cues */
public class AMAudioManager {

   /**
    * Created eagerly when the class loads. The constructor reads the Android application, so that
    * must be available before this class is first used.
    */
   private static final AMAudioManager ourInstance = new AMAudioManager();

   private final ExecutorService executor;
   /**
    * Keyed by raw resource id; a player is created on first use and kept for reuse.
    */
   private final Map<Integer, MediaPlayer> playerByFile;
   private final String packageResourceURL;
   private final int stopTriggeredResId;

   public AMAudioManager() {
      executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
         @Override
         public Thread newThread(Runnable r) {
            return new Thread(r);
         }
      });
      playerByFile = Maps.newHashMap();
      // Prefix of an android.resource Uri; a raw resource id appended to it names the sound file.
      packageResourceURL = "android.resource://" + Autour.getAndroidApplication().getPackageName() + "/";
      stopTriggeredResId = R.raw.stop_triggered;
   }

   public static AMAudioManager get() {
      return ourInstance;
   }

   /** Plays the sound chime for an automatically triggered stop. */
   public void playStopAutoTriggered() {
      play(stopTriggeredResId);
   }

   /**
    * Plays the specified sound, waiting at most 500 ms for the playback to start.
    * 
    * @param resId
    *           the resource id of the sound file to play
    */
   private void play(final int resId) {
      Future<?> future = executor.submit(new Runnable() {
         @Override
         public void run() {
            MediaPlayer p = playerByFile.get(resId);
            if (p == null) {
               p = new MediaPlayer();
               playerByFile.put(resId, p);
               try {
                  p.setDataSource(Autour.getAndroidApplication(), Uri.parse(packageResourceURL + R.raw.stop_triggered));
                  p.prepare();
               } catch (IOException ex) {
                  ex.printStackTrace();
               }
            }
            
            // A cue requested while the same player is still playing is skipped, not restarted.
            if (!p.isPlaying()) {
               p.setLooping(false);
               p.seekTo(0);
               p.start();
            }
         }
      });
      try {
         // Blocks the caller for at most 500 ms. On timeout, interruption or failure the trace is
         // printed and the task is cancelled with interruption.
         future.get(500, TimeUnit.MILLISECONDS);
      } catch (InterruptedException | ExecutionException | TimeoutException e) {
         e.printStackTrace();
         future.cancel(true);
      }
 
   }
}
