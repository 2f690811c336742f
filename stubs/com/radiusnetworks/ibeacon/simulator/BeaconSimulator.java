// Stand-in for the beacon simulator hook of the Radius Networks / AltBeacon libraries
// (com.radiusnetworks.ibeacon.simulator.BeaconSimulator): the beacons "heard" in each scan, set
// with IBeaconManager.setBeaconSimulator, since this stand-in has no Bluetooth radio to scan.
package com.radiusnetworks.ibeacon.simulator;

import com.radiusnetworks.ibeacon.IBeacon;

import java.util.List;

public interface BeaconSimulator {
    List<IBeacon> getBeacons();
}
