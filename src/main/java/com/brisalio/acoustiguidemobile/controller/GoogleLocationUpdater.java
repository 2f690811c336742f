/*
 * Wraps Google Play services fused location behind ILocationUpdater and fans fixes and
 * availability changes out to registered delegates. The host activity must forward onStart,
 * onStop, onPause, onResume and onActivityResult. Once connect succeeds, a location-settings check
 * runs. If it passes, the updater marks location available, pushes the last known fix and starts
 * updates. If a fix is needed, it launches the system resolution dialog, whose answer comes back
 * through onActivityResult. The locationAvailable flag gates getLastLocation and every start or
 * stop of updates.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * a location updater implementation for Google Maps
 */
public class GoogleLocationUpdater implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener ,LocationListener,
        ILocationUpdater {

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult; the
     * activity's result must reach this class for the dialog answer to take effect.
     */
    public static final int REQUEST_LOCATION = 199;

    /**
     * Shared by the settings check and the update request: 5000 ms interval, batches held up to
     * 10000 ms, and a fastest interval of 1000/60, which integer-divides to 16 ms.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setMaxWaitTime(10000)
            .setFastestInterval(1000/60)    // 60 fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays false until the settings check passes or the user accepts the dialog; it is reset on
     * stop, suspension, connection failure or cancel.
     */
    private boolean locationAvailable;
    /**
     * An ArrayList, so the same delegate can be added twice and each removeDelegate drops one
     * occurrence.
     */
    private List<Delegate> delegates;
    private Activity activity;

    public GoogleLocationUpdater(Activity activity) {
        this.activity = activity;
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        delegates = new ArrayList<>();
    }

    @Override
    public void addDelegate(Delegate delegate) {
        delegates.add(delegate);
    }

    @Override
    public void removeDelegate(Delegate delegate) {
        delegates.remove(delegate);
    }

    @Override
    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    @Override
    public Location getLastLocation() {
        // Returns null while unavailable without querying the client.
        return locationAvailable ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(REQUEST);

        settingsRequestBuilder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> settingsResultPendingResult = LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient,
                settingsRequestBuilder.build());

        settingsResultPendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                    // SETTINGS_CHANGE_UNAVAILABLE is handled like SUCCESS: location is marked
                    // available and updates are requested even though the settings could not be
                    // resolved.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                        Location initLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        // The flag must be true before requestLocationUpdates, which does nothing
                        // while it is false.
                        onLocationAvailabilityChanged(true);
                        if (initLocation != null)
                            onLocationChanged(initLocation);
                        requestLocationUpdates();
                    }
                    break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // The dialog is attempted only on API 14 and above. On older devices, or
                        // if sending the intent fails, location simply stays unavailable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            try {
                                status.startResolutionForResult(activity, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) { /* Ignore the error.*/ }
                        }
                    break;
                }
            }
        });
    }

    public void onStart(){
        mGoogleApiClient.connect();
    }

    public void onStop(){
        mGoogleApiClient.disconnect();
        // The flag is cleared after disconnecting, so an onResume before the next successful
        // settings check requests nothing.
        locationAvailable = false;
    }

    public void onPause(){
        // Paired with onResume. An onResume that arrives before onConnected finishes is a no-op,
        // and onConnected then starts updates itself.
        stopRequestingLocationUpdates();
    }

    public void onResume(){
        requestLocationUpdates();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                switch(resultCode) {
                    case Activity.RESULT_OK:
                        // Acts only while the client is still connected; otherwise the next
                        // onConnected runs the settings check again.
                        if (mGoogleApiClient.isConnected()) {
                            onLocationAvailabilityChanged(true);
                            requestLocationUpdates();
                        }
                        break;
                    case Activity.RESULT_CANCELED: // User has denied to switch the Location
                        onLocationAvailabilityChanged(false);
                        break;
                }
                break;
        }
    }

    public void requestLocationUpdates() {
        if (isLocationAvailable())
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
    }

    public void stopRequestingLocationUpdates() {
        if (isLocationAvailable())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        onLocationAvailabilityChanged(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        onLocationAvailabilityChanged(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Iterating over a copy lets a delegate add or remove delegates from inside its callback
        // without a ConcurrentModificationException.
        ArrayList<Delegate> list = new ArrayList<>(delegates);
        for (Delegate delegate : list) {
            delegate.onLocationChanged(location);
        }
    }

    /**
     * The flag is set before notifying, so a delegate that calls back into isLocationAvailable or
     * getLastLocation sees the new state.
     */
    protected void onLocationAvailabilityChanged(boolean available) {
        this.locationAvailable = available;
        ArrayList<Delegate> list = new ArrayList<>(delegates);
        for (Delegate delegate : list) {
            delegate.onLocationAvailabilityChanged(this);
        }
    }
}
