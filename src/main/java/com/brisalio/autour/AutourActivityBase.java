package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.brisalio.autour.loader.SelectLanguageOperation;
import com.brisalio.util.Debug;

/**
 * Common base for the app's activities. It handles locale reset, Flurry sessions, LoaderMediator
 * pause/resume, the wake lock, touch blocking and view cleanup on destroy.
 */
public class AutourActivityBase extends com.brisalio.util.ActivityBase
{
    public void startApp()
    {
    }
    
    public void stopApp()
    {
        Intent intent = new Intent(this, Autour.class);
        intent.setAction(Autour.RESTART_APP);
        // CLEAR_TOP finishes every activity above an existing Autour in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    private Handler m_handler;
    public Handler getHandler() { return m_handler; }
    
    public void setLoadingDialogVisible(boolean visible)
    {
    }

    public void mediatorQuit()
    {
        // Autour finishes itself in onResume when its intent action is QUIT_APP.
        Intent intent = new Intent(this, Autour.class);
        intent.setAction(Autour.QUIT_APP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    public AutourActivityBase()
    {
        // Bound to the looper of the constructing thread.
        m_handler = new Handler();
    }
    
    public void setLanguage(String language)
    {
        SelectLanguageOperation.setLanguage(this, language);
    }
    
    private PowerManager.WakeLock wakeLock;
    private boolean wakeLockEnabled;
    
    public void setWakeLock(boolean enabled)
    {
        // Acts only on a change, so acquire and release stay paired. The lock is created on the
        // first enable.
        if(wakeLockEnabled != enabled)
        {
            // Wakelock hasn't been created yet; create it now.
            if(wakeLock == null)
            {
                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(
                	PowerManager.SCREEN_DIM_WAKE_LOCK |
                	PowerManager.ON_AFTER_RELEASE,
                	"Tour Guide (" + getConfig().getSiteIdentifier() + ")"
                );
            }
            
            wakeLockEnabled = enabled;
            if(wakeLockEnabled)
                wakeLock.acquire();
            else
                wakeLock.release();
        }
    }
    
    private static IAutourApp app;
    /**
     * Use reflection to load our com.brisalio.autour.AutourApp object.
     * 
     * @return the instantiated object.
     */
    protected static IAutourApp getApp()
    {
        // Loaded once by reflection. If loading fails, app stays null and the next call tries
        // again.
        if(app == null)
        {
            // Expect there to be a class named com.brisalio.autour.AutourApp which has a
            // default constructor (no required parameter set).  This class must implement IAutourApp.
            try
            {
                Class<?> c = AutourActivityBase.class.getClassLoader().loadClass("com.brisalio.autour.AutourApp");
                app = (IAutourApp)c.newInstance();
            }
            catch(Exception e)
            {
                Debug.error("Could not create AutourApp object; you have done something wrong.");
                e.printStackTrace();
            }
        }
        
        return app;
    }
    
    public static AutourConfig getConfig()
    {
        return getApp().getConfig();
    }
    
    /**
     * Let the app adjust this Activity's configuration, and apply it if it changed.
     */
    protected void resetConfiguration()
    {
    	Configuration config = getResources().getConfiguration();
    	// The configuration is changed in place and applied only when the app reports a change.
    	if(getApp().resetConfiguration(this, config))
    	{
    	    getResources().updateConfiguration(config, null);
    	}
    }
    
    /**
     * Reapply our configuration whenever the system configuration changes.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);

    	// Set the preferred locale, if applicable.
    	resetConfiguration();
    }
    
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Set the preferred locale, if applicable.
    	resetConfiguration();    
    	
    	super.onCreate(savedInstanceState);

    	// In a process where Autour.onCreate never ran (e.g. an activity restored after the
    	// process died), isRunning is false and the process exits.
    	if(!Autour.isRunning())
    	{
    		System.exit(0);
    	}
    	
    	// Flurry init.
    	if(AutourActivityBase.getConfig().flurryEnabled())
        	FlurryAgent.init(this, AutourActivityBase.getConfig().getFlurryApiKey());
    }
    
    protected void onStart()
    {
        super.onStart();
        
        // Flurry start.
    	if(AutourActivityBase.getConfig().flurryEnabled())
  	      FlurryAgent.onStartSession(this, AutourActivityBase.getConfig().getFlurryApiKey());
    }
    
    protected void onStop()
    {
        super.onStop();
        
        LoaderMediator.removeActivity(this);
        // Flurry stop.
        if(AutourActivityBase.getConfig().flurryEnabled())
        	FlurryAgent.onEndSession(this);
    }
    
    protected void onResume()
    {
    	// Set locale (if language selection has changed while we were in the back stack).
    	resetConfiguration();
        
        super.onResume();

        // Tell LoaderMediator it's ok to go through app start logic.
        LoaderMediator.resume(this);
    }
    
    protected void onPause()
    {
        setWakeLock(false);
        
        LoaderMediator.pause();
        super.onPause();
    }
    
    protected void onDestroy()
    {
        // Runs before super.onDestroy while the content view still exists.
        removeAllViewsFromActivity(this);

        super.onDestroy();
    }
    

    /**
     * Release the views of an Activity and ask for a garbage collection.
     * 
     * @param act An Activity that is about to be destroyed.
     */
    public static void removeAllViewsFromActivity(Activity act)
    {
        ViewGroup content = (ViewGroup)act.findViewById(android.R.id.content);
        
        unbindViewGroupReferences(content);
        System.gc();
    }

    private static void unbindViewGroupReferences(ViewGroup viewGroup)
    {
        try
        {
            viewGroup.removeAllViews();
        }
        catch(Throwable t)
        {
            // Ignore failures; this is best-effort cleanup.
        }
        
        int nrOfChildren = viewGroup.getChildCount();
        for(int i = 0; i < nrOfChildren; ++i)
        {
            View view = viewGroup.getChildAt(i);
            unbindViewReferences(view);

            if(view instanceof ViewGroup)
                unbindViewGroupReferences((ViewGroup)view);
        }
    }

    /**
     * Set an ImageView's background through the deprecated setBackgroundDrawable.
     * 
     * @param imageView the view to change
     * @param way the background drawable, or null
     */
    private static void setImageViewBackground(ImageView imageView, Drawable way)
    {
        imageView.setBackgroundDrawable(way);
    }

    /**
     * Detach drawables from the passed in view and clear its listener references.
     * 
     * @param view the view to clean up
     */
    private static void unbindViewReferences(View view)
    {
        // Each call has its own try so one failure does not skip the rest.
        try
        {
            view.setOnClickListener(null);
        }
        catch(Throwable t)
        {
            // Ignore failures; this is best-effort cleanup.
        }
        try
        {
            view.setOnCreateContextMenuListener(null);
        }
        catch(Throwable t)
        {
            // Ignore failures; this is best-effort cleanup.
        }
        try
        {
            view.setOnFocusChangeListener(null);
        }
        catch(Throwable t)
        {
            // Ignore failures; this is best-effort cleanup.
        }
        try
        {
            view.setOnKeyListener(null);
        }
        catch(Throwable t)
        {
            // Ignore failures; this is best-effort cleanup.
        }
        try
        {
            view.setOnLongClickListener(null);
        }
        catch (Throwable t)
        {
            // Ignore failures; this is best-effort cleanup.
        }
        try
        {
            view.setOnClickListener(null);
        }
        catch (Throwable t)
        {
            // Ignore failures; this is best-effort cleanup.
        }
        
        Drawable d;
        
        d = view.getBackground();
        // Detaching the callback stops a drawable kept elsewhere from holding on to this view.
        if(d != null) d.setCallback(null);
        
        if(view instanceof ImageView)
        {
            ImageView imageView = (ImageView)view;
            d = imageView.getDrawable();
            if(d != null) d.setCallback(null);
            imageView.setImageDrawable(null);
            setImageViewBackground(imageView, null);
        }
        if(view instanceof WebView)
        {
            ((WebView)view).destroyDrawingCache();
            ((WebView)view).destroy();
        }
    }
    
    private boolean block_touch_events = false;
    public boolean isBlockingTouchEvents()
    {
      	return block_touch_events;
    }
    public void setBlockTouchEvents(boolean block_touch_events)
    {
        this.block_touch_events = block_touch_events;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	// While blocked, every touch to this window is dropped before reaching any view.
    	if(!block_touch_events)
    	{
            return super.dispatchTouchEvent(ev);
    	}
    	else
    	{
    		return false;
    	}
    }
}
