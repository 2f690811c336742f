package com.brisalio.acoustiguidemobile.controller;

import android.content.Intent;
import android.location.Location;

/**
 * A source of the user's location (Google or Baidu), driven by its screen's lifecycle and
 * telling its delegates of each fix.
 */
public interface ILocationUpdater {

    interface Delegate {
        void onLocationChanged(Location location);

        void onLocationAvailabilityChanged(ILocationUpdater locationUpdater);
    }

    boolean isLocationAvailable();

    Location getLastLocation();

    void addDelegate(Delegate delegate);

    void removeDelegate(Delegate delegate);

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
