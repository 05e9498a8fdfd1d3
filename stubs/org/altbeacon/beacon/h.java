// Stand-in for the beacon scanning library's range notifier (a device library, not served for
// this build): the beacons seen in a ranged region.
package org.altbeacon.beacon;

import java.util.Collection;

public interface h {
    void a(Collection<Beacon> beacons, Region region);
}
