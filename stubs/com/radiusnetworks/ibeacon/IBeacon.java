// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon.IBeacon): one
// beacon heard, its distance estimated from signal strength as the library does.
package com.radiusnetworks.ibeacon;

public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    /** txPower: the beacon's calibrated signal strength at 1 m; rssi: the strength heard (dBm). */
    public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    public String getProximityUuid() { return proximityUuid; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }

    /** Estimated distance in metres; -1 when no signal strength is known. */
    public double getAccuracy() {
        if (rssi == 0) return -1.0;
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) return Math.pow(ratio, 10);
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }
}
