package com.brisalio.acoustiguidemobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.brisalio.component.AudioController;
import com.brisalio.component.BackgroundMediaHandler;

/**
 * Base for activities that pause audio when the user leaves the app. Subclasses choose whether
 * audio keeps playing or is unloaded.
 */
public class AudioActivityBase extends ActivityBase {
    
    /**
     * Set by finish() and cleared in onStop(), so it is true only while this activity is being
     * closed.
     */
    protected boolean goingBack;
    /**
     * Records in onPause() whether audio was playing, and is cleared once this class pauses it.
     */
    protected boolean isPlaying;
    /**
     * Set by the power key and cleared in onResume(), so a screen lock does not count as leaving
     * the activity.
     */
    protected boolean isPowerButtonPressed;
    
    public AudioActivityBase()
    {
        super();

        goingBack = false;
        isPlaying = false;
        isPowerButtonPressed = false;
    }
    
    // Override this to return true when the audio should continue to play in this
    // activity.  This method is used to determine if the activity needs to pause
    // to keep audio from playing in the background. Whenever we start an new activity
    // from this activity that will context switch, this method will be called.  return
    // true to keep playing and false to pause
    protected boolean shouldContinuePlayingOnStop() {
        return false;
    }
    
    // If this returns true then onPause() will unload all players and their resources
    // when we pause to keep audio from playing in the background. If you override this
    // method, make sure you play audio when you come back to the activity.
    protected boolean shouldUnloadAudioOnStop() {
        return false;
    }
    
    // Reset any flags we may be using to determine the cause of the last
    // paused event
    protected void resetActivityTranistionFlags() {
        goingBack = false;
    }
    
    @Override
    public void finish() {
        goingBack = true;
        super.finish();
    }
    
    @Override
    protected void onPause() {

        // Notify the BackgroundMediaHandler that the focus has moved to non-app
        BackgroundMediaHandler.onPause();
      
      // When audio is meant to continue, isPlaying keeps its earlier value.
      if(!shouldContinuePlayingOnStop()) {
          isPlaying = AudioController.get().isPlaying();
      }

      PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
      boolean isScreenOn = pm.isScreenOn();
      // Audio is stopped only when the screen is still on and the power key was not pressed.
      // Turning the screen off leaves playback running.
      if(!isPowerButtonPressed && isScreenOn && !shouldContinuePlayingOnStop()) {
          // Unloading takes precedence over pausing. In that case isPlaying is left as recorded.
          if(shouldUnloadAudioOnStop()) {
              AudioController.get().unloadPlayer();
          } else if (isPlaying) {
              isPlaying = false;
              AudioController.get().pause();
          }
      }

        super.onPause();
    }

    @Override
    protected void onResume() {

        // Notify the BackgroundMediaHandler that the focus has come back to app
        BackgroundMediaHandler.onResume();

        // The power-key flag applies only to a single pause, so it is cleared on every return.
        isPowerButtonPressed = false;
        super.onResume();
    }

    public String getCurrentHomeProcessName(){

        //First get home activity
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Process name of whichever activity resolves as the default home screen.
        return resolveInfo.activityInfo.processName;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            isPowerButtonPressed = true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Clearing goingBack here stops an earlier finish() from affecting a later pause.
        resetActivityTranistionFlags();
        super.onStop();
    }
}
