package org.altbeacon.beacon.l;

import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * Single-method contract whose implementations each supply a list of beacons.
 */
public interface a_2 {
    public List<Beacon> a();
}
