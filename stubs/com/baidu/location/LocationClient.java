// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): takes its fixes from
// the device's own location providers (android.location.LocationManager), so positions come from
// the device, or from a test through Robolectric's LocationManager. Coordinates are passed on as
// the providers give them (no conversion to Baidu's coordinate systems). Listeners hear on the
// main thread between start() and stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager manager;
    private final LocationClientOption option;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private BDLocation last;
    private boolean started;

    private final LocationListener forward = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            last = fromLocation(location);
            for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(last);
        }
    };

    public LocationClient(Context context, LocationClientOption option) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /** The last fix heard, else the newest last-known fix of the providers, else null. */
    public BDLocation getLastKnownLocation() {
        if (last != null) return last;
        Location best = null;
        for (String provider : providers()) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // No location permission: no fix.
            }
        }
        return best == null ? null : fromLocation(best);
    }

    public void start() {
        if (started) return;
        started = true;
        for (String provider : providers()) {
            try {
                manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0f, forward, Looper.getMainLooper());
            } catch (SecurityException e) {
                // No location permission: no updates.
            }
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(forward);
    }

    /** GPS only when the option opens it; the network provider always. */
    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        for (String p : manager.getProviders(true)) {
            if (LocationManager.NETWORK_PROVIDER.equals(p) || (option.openGps && LocationManager.GPS_PROVIDER.equals(p))) {
                providers.add(p);
            }
        }
        return providers;
    }

    private static BDLocation fromLocation(Location l) {
        return new BDLocation(l.getLatitude(), l.getLongitude(), l.getBearing());
    }
}
