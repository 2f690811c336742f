// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon.IBeaconConsumer).
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
}
