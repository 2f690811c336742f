package com.brisalio.autour;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Base of the launcher activity: shows the configured splash images full screen, with a loading
 * indicator over them while the loader works.
 */
public class SplashActivity extends AutourActivityBase
{
    private FrameLayout splashLayout;
    private ImageView splashImage;
    private ProgressBar loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getConfig().getSplashOrientation(this));

        splashLayout = new FrameLayout(this);
        splashLayout.setBackgroundColor(Color.BLACK);
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashLayout.addView(splashImage, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingIndicator = new ProgressBar(this);
        loadingIndicator.setIndeterminate(true);
        loadingIndicator.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = (int)(48 * getResources().getDisplayMetrics().density);
        splashLayout.addView(loadingIndicator, params);
        setContentView(splashLayout);
    }

    /**
     * The tall set is used on screens of 16:9 or longer, when it has one image for each of the
     * normal set.
     */
    private int[] getSplashImages()
    {
        int[] images = getConfig().getSplashResources();
        int[] tallImages = getConfig().getSplashResourcesTall();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        long longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        long shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (tallImages != null && tallImages.length == images.length && longSide * 9 >= shortSide * 16)
        {
            return tallImages;
        }
        return images;
    }

    /** Shows the splash image at the given index of the configured splash resources. */
    public void showSplash(int index)
    {
        splashImage.setImageResource(getSplashImages()[index]);
        splashLayout.setVisibility(View.VISIBLE);
    }

    public void hideSplash()
    {
        splashLayout.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        splashImage.setImageDrawable(null);
    }

    @Override
    public void setLoadingDialogVisible(boolean visible)
    {
        loadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        // Autour is destroyed only when the app quits; a started app is told it stops.
        if (this instanceof Autour && ((Autour)this).isAppStarted())
        {
            getApp().onStop((Autour)this);
        }
        super.onDestroy();
    }
}
