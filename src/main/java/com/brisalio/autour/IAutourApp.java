package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.brisalio.autour.loader.Loader;

import java.util.Locale;

/**
 * Base of the app class that AutourActivityBase.getApp() loads by reflection
 * (com.brisalio.autour.AutourApp, made with its default constructor).
 */
public abstract class IAutourApp
{
    public abstract AutourConfig getConfig();

    /**
     * Starts the app once the content is ready. Returns true when it started synchronously;
     * otherwise the app calls Autour.appStartedCallback itself.
     */
    public abstract boolean onStart(Autour autour);

    /** Called from Autour.onCreate, before anything else is set up. */
    public void onInit(Autour autour)
    {
    }

    /** Called when Autour is destroyed after the app was started. */
    public void onStop(Autour autour)
    {
    }

    /** The started app went into the background. */
    public void onPause(Autour autour)
    {
    }

    /** The started app came back into the foreground. */
    public void onResume(Autour autour)
    {
    }

    public LoaderMediator createLoaderMediator()
    {
        return new LoaderMediator();
    }

    /**
     * Puts the saved language (the loader's ActiveLanguage) into the configuration.
     *
     * @return true if the configuration was changed and must be applied.
     */
    public boolean resetConfiguration(Activity activity, Configuration newConfig)
    {
        String language = activity.getSharedPreferences(Loader.preferenceName, Context.MODE_PRIVATE)
            .getString("ActiveLanguage", null);
        if (TextUtils.isEmpty(language) || newConfig.locale == null || language.equals(newConfig.locale.getLanguage()))
        {
            return false;
        }
        newConfig.setLocale(new Locale(language));
        return true;
    }
}
