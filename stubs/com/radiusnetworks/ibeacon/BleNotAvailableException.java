// Stand-in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon.BleNotAvailableException),
// which is not served on Maven Central.
package com.radiusnetworks.ibeacon;

public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) {
        super(message);
    }
}
