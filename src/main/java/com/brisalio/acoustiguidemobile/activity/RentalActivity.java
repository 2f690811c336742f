/*
 * Shows a rental screen built from an image file whose path comes in the intent, and keeps a flag
 * saying whether the rental splash has been shown. The static methods read and write that flag
 * through an implementation of RentalSplashShown that Preferences.create returns.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.brisalio.acoustiguidemobile.views.RentalView;
import com.brisalio.util.Preferences;

public class RentalActivity extends ActivityBase {

    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    interface RentalSplashShown {
        boolean hasShownRentalSplash();
        void setHasShownRentalSplash(boolean shown);
    }

    /**
     * A single instance, created when the class loads and shared by the three static methods.
     */
    private static RentalSplashShown rentalSplashShown = Preferences.create(RentalSplashShown.class);

    public static void resetRentalSplash() {
        rentalSplashShown.setHasShownRentalSplash(false);
    }

    public static boolean hasShownRentalSplash() {
        return rentalSplashShown.hasShownRentalSplash();
    }

    public static void setHasShownRentalSplash(boolean shown) {
        rentalSplashShown.setHasShownRentalSplash(shown);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pathForImageSource = this.getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        // createFromPath returns null when the path is null or the file cannot be decoded, and
        // RentalView then receives null.
        Drawable drawable = Drawable.createFromPath(pathForImageSource);

        RentalView view = new RentalView(this, drawable);
        setContentView(view);
    }
}
