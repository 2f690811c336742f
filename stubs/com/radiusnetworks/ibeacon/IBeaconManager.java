// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon.IBeaconManager),
// which is not served on Maven Central. It checks Bluetooth LE as the library does; bound
// consumers are told the (local) service is connected, and while regions are ranged, each scan
// cycle (1.1 s plus the between-scan period) reports to the range notifier, on the main thread,
// the beacons that the BeaconSimulator set here gives (none without one).
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.radiusnetworks.ibeacon.simulator.BeaconSimulator;

import java.util.ArrayList;
import java.util.List;

public class IBeaconManager {
    private static final long SCAN_PERIOD = 1100;
    private static IBeaconManager client;
    private static BeaconSimulator simulator;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IBeaconConsumer> consumers = new ArrayList<>();
    private final List<Region> rangedRegions = new ArrayList<>();
    private long betweenScanPeriod;
    private RangeNotifier rangeNotifier;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (rangedRegions.isEmpty() || consumers.isEmpty()) return;
            List<IBeacon> heard = simulator == null ? new ArrayList<IBeacon>() : simulator.getBeacons();
            for (Region region : new ArrayList<>(rangedRegions)) {
                List<IBeacon> inRegion = new ArrayList<>();
                for (IBeacon b : heard) if (region.matchesIBeacon(b)) inRegion.add(b);
                // Runs on the main thread here, whereas the library delivers ranging results from
                // its intent service on a background thread.
                if (rangeNotifier != null) rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
            }
            handler.postDelayed(this, SCAN_PERIOD + betweenScanPeriod);
        }
    };

    private IBeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (client == null) client = new IBeaconManager(context.getApplicationContext());
        return client;
    }

    public static void setBeaconSimulator(BeaconSimulator beaconSimulator) {
        simulator = beaconSimulator;
    }

    /** True when Bluetooth is on; throws when the device has no Bluetooth LE. */
    public boolean checkAvailability() throws BleNotAvailableException {
        if (Build.VERSION.SDK_INT < 18
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }

    /**
     * Only the consumer list changes and the callback is posted to the main looper; the library
     * instead binds its scanning service through the context and calls back once that connection
     * is made.
     */
    public void bind(final IBeaconConsumer consumer) {
        if (consumers.contains(consumer)) return;
        consumers.add(consumer);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumers.contains(consumer)) consumer.onIBeaconServiceConnect();
            }
        });
    }

    public void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            handler.removeCallbacks(scan);
        }
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        betweenScanPeriod = millis;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.add(region);
        handler.removeCallbacks(scan);
        handler.postDelayed(scan, SCAN_PERIOD);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.remove(region);
    }

    private void checkBound() throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The IBeaconManager is not bound to the service. Call bind(IBeaconConsumer) "
                    + "and wait for a callback to onIBeaconServiceConnect()");
        }
    }
}
