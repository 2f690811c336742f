package com.brisalio.autour;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.brisalio.autour.db.Datastore;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Debug;
import com.brisalio.util.FileCache;
import com.brisalio.util.Preferences;

/**
 * Autour executable entrypoint.
 * <p>
 * This class represents the activity which exposes Autour as a launcher-accessible 
 * application from the outside world.  Based off SplashActivity, it orchestrates all
 * logic involved in transitioning from cold start into a hand off to a full-screen
 * application.
 */
public class Autour extends SplashActivity
{
    public static final boolean DEBUG_TRACE_APP = false;
    public static final boolean DEBUG_TRACE_STARTUP = false;
    
    private static Autour instance;
    private static Application application;
    private static FileCache fileCache = null;
    private static boolean isRunning = false;
    
    public static Autour getActivityContext() { return instance; }
    public static Application getAndroidApplication() { return application; }
    public static FileCache getFileCache() { return fileCache; }
    
    public static boolean isRunning() 
    {
    	return isRunning;
    }

    private Handler handler;
    private int splashIndex = -1;
    private boolean appStarting;
    private boolean appStarted;
    private Object appStartedMutex;

    public static final String QUIT_APP = "com.brisalio.autour.QUIT_APP";
    public static final String RESTART_APP = "com.brisalio.autour.RESTART_APP";
    public static final String SELECT_LANGUAGE = "com.brisalio.autour.SELECT_LANGUAGE";
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        handler = new Handler();

        // Must be set before super.onCreate. AutourActivityBase.onCreate exits the process when
        // isRunning is false, and calls getApp() to reset the configuration.
        instance = this;
        isRunning = true;
        
        application = (Application)getApplicationContext();
        Preferences.setContext(getAndroidApplication());
    	getApp().onInit(this);
    	
        super.onCreate(savedInstanceState);
                
    	// Spaces become underscores, e.g. "Autour My Site" becomes "Autour_My_Site".
    	Debug.tag = ("Autour " + Autour.getConfig().getSiteIdentifier()).replace(' ', '_');

    	Debug.startTrace("autour", Autour.DEBUG_TRACE_APP);
    	Debug.startTrace("autour_startup", Autour.DEBUG_TRACE_STARTUP);
    	
        appStartedMutex = new Object();

        // Static, so it is created once per process and kept across activity recreation.
        if(fileCache == null)
        	fileCache = new FileCache(getAndroidApplication());
        
        // Does not touch splashIndex. The first onResume moves it from -1 to 0 and starts the
        // timed sequence.
        showSplash(0);

        // Start dependent subsystems from the UI thread.
        Datastore.start();
        WebConnectionManager.start();

        Bundle extras = getIntent().getExtras();
        boolean forceSelectLanguage = false;
        boolean intentForcedSelectLanguage = false;
        boolean forceSnapshot = false;
        boolean loaderFailed = false;
        
        if (extras != null)
        {
        	intentForcedSelectLanguage = extras.getBoolean(SELECT_LANGUAGE); 
        }
        
        final SharedPreferences prefs = getSharedPreferences("com.brisalio.autour", 0);
        if (prefs != null)
        {
        	loaderFailed = prefs.getBoolean("AppLoaderFailed", false);
        }
        
        forceSelectLanguage = getConfig().forceLanguageSelection(); 
        
        if(extras != null)
        	forceSnapshot = extras.getBoolean(RESTART_APP);

        // If the loader failed last time, prompt for language again.
        if(intentForcedSelectLanguage || forceSelectLanguage || loaderFailed)
        {
            LoaderMediator.create(LoaderMediator.KLoaderStart.FORCE_LANGUAGE_PROMPT);
        }
        else
        {
        	if(forceSnapshot)
        		LoaderMediator.create(LoaderMediator.KLoaderStart.FORCE_SNAPSHOT_CHECK);
        	else
        		LoaderMediator.create(LoaderMediator.KLoaderStart.BOOTSTRAP);
        }
    }

    @Override
    public void onDestroy()
    {
    	Debug.stopTrace(Autour.DEBUG_TRACE_APP);
        super.onDestroy();
    }
 
    @Override
    public void onPause()
    {
        setWakeLock(false);
        // Drops pending splash advances and the 500 ms startApp retries. onResume restarts them.
        handler.removeCallbacksAndMessages(null);
        
        // appStarted only becomes true while appStarting is true; stopApp clears both together.
        synchronized(appStartedMutex)
        {
	        if(appStarted)
	        {
	            // App was running, so tell it it's moved into the background.
	            getApp().onPause(this);
	        }
	        else if(appStarting)
	        {
	            // App wasn't done starting, so tell it to back off.
	            stopApp();
	        }

        	// Also true right after stopApp above, so a stopped start hides the dialog too.
        	if(!appStarting)
        	{
		        // Don't leave the loading dialog showing while we're in the background.
		        setLoadingDialogVisible(false);
        	}
        }
        
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
    	if(QUIT_APP.equals(getIntent().getAction()))
		{
			// finish() does not end this method; the start logic below still runs.
			finish();
		}
        
        synchronized(appStartedMutex)
        {
            if(appStarted)
            {
                // App was running, so tell it it's back in the foreground.
                getApp().onResume(this);

                // A posted hideSplash may have been dropped by onPause.
                if(!splashHidden())
                	hideSplash();
            }
            else
            {
                // App wasn't done starting yet, so keep playing our loading animations.
            	showNextSplash();
            	
                // startApp() is a no-op if the app is already starting or started.
                if(LoaderMediator.isDataReady())
                	startApp();
            }
        }
    }
    
    public boolean isAppStarted()
    {
    	synchronized(appStartedMutex)
    	{
    		return appStarted;
    	}
    }

    /**
     * Sleep the calling thread for the given time, but only if the app has started.
     * 
     * @param ms number of milliseconds to sleep
     */
    public void sleepIfAppStarted(long ms)
    {
    	// Checks the static instance, not this activity.
    	if(getActivityContext().isAppStarted())
    	{
            try { Thread.sleep(ms); }
            catch(InterruptedException ie)
            {
            	// Well...we were just going to sleep anyway.
            }
    	}
    }
    
    @Override
    public void startApp()
    {
        synchronized(appStartedMutex)
        {
        	// Repeated calls are harmless while a start is pending or done.
        	if(appStarted || appStarting)
        	{
        		return;
        	}
        	
	        // Retries every 500 ms until the splash sequence has ended or was hidden.
	        if(!splashesFinished())
	        {
	        	final Autour dis = this;
	            handler.postDelayed(new Runnable()
	            {
					@Override
					public void run() 
					{
						dis.startApp();
					}
				}, 500);
	        }
	        else
	        {
	        	appStarting = true;
				
				Datastore.autopurchase();
	
	            // True means the app finished starting synchronously. Otherwise it must call
	            // appStartedCallback itself later.
	            if(getApp().onStart(this))
	            {
	                appStartedCallback();
	            }
	        }
        }
    }
    
    /**
     * Returns true only for the first call during a start. hideSplash is posted, so it runs later
     * on this activity's handler.
     */
    public boolean appStartedCallback()
    {
        boolean result = false;
        
        synchronized(appStartedMutex)
        {
            if(appStarting && !appStarted)
            {
            	result = true;
            	appStarted = true;
            	LoaderMediator.applicationIsLoaded();
            	handler.post(new Runnable()
            	{
					@Override
					public void run() {
						hideSplash();
					}
				});
            }
        }
        
        return result;
    }
    
    @Override
    public void stopApp()
    {
        synchronized(appStartedMutex)
        {
            if(appStarted || appStarting)
            {
                // Shows the last splash and moves splashIndex past the end. splashesFinished is
                // then true and showNextSplash cannot advance further.
                int[] layouts = getConfig().getSplashResources();
                showSplash(layouts.length - 1);
                splashIndex = layouts.length;
                appStarted = appStarting = false;
            }
        }
    }
    
    @Override
    public void hideSplash() {
    
    	super.hideSplash();
    	// -1 marks the splash as hidden; splashesFinished also counts that as finished.
    	splashIndex = -1;
    	
    }
    
    private boolean splashesFinished()
    {
        // splashIndex -1 means hidden, 0..n-1 means showing splash n, and n or more means the
        // sequence ended.
        return splashIndex >= getConfig().getSplashResources().length || splashIndex < 0;
    }
    
    private boolean splashHidden()
    {
    	return splashIndex < 0;
    }
    
    private void showNextSplash()
    {
        // getSplashDurations must have at least as many entries as getSplashResources.
        int nextIndex = ++splashIndex;
        
        if(!splashesFinished())
        {
            final Autour dis = this;
            
        	showSplash(nextIndex);        	
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                	dis.showNextSplash();
                }
            }, getConfig().getSplashDurations()[nextIndex]);
        }
    }
    
    @Override
    public void setLoadingDialogVisible(boolean visible) {
    	
    	// Once the splash is hidden, the loading dialog is never shown from here.
    	super.setLoadingDialogVisible(visible && !splashHidden());
    	
    }
}
