// Stand-in for the beacon scanning library's scanning manager (a device library, not served for
// this build). There is no radio here: it keeps the consumer, notifiers and regions it is handed,
// and see() delivers a sighting to them as the device would.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class c_2 {
    private static c_2 instance;

    public long foregroundScanPeriod, foregroundBetweenScanPeriod;
    public b_2 consumer;
    public g monitorNotifier;
    public h rangeNotifier;
    public final List<Region> monitoredRegions = new ArrayList<>();
    public final List<Region> rangedRegions = new ArrayList<>();

    public static synchronized c_2 a(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    public void a(long scanPeriod) {
        foregroundScanPeriod = scanPeriod;
    }

    public void b(long betweenScanPeriod) {
        foregroundBetweenScanPeriod = betweenScanPeriod;
    }

    public void a(b_2 consumer) {
        this.consumer = consumer;
        consumer.a();
    }

    public void b(b_2 consumer) {
        if (this.consumer == consumer) {
            this.consumer = null;
            monitorNotifier = null;
            rangeNotifier = null;
            monitoredRegions.clear();
            rangedRegions.clear();
        }
    }

    public void a(g notifier) {
        monitorNotifier = notifier;
    }

    public void a(h notifier) {
        rangeNotifier = notifier;
    }

    public void a(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    public void b(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    /** A sighting: monitored regions that match are entered, ranged ones get the beacons. */
    public void see(Collection<Beacon> beacons) {
        for (Region region : new ArrayList<>(monitoredRegions)) {
            for (Beacon beacon : beacons) {
                if (region.matches(beacon) && monitorNotifier != null) {
                    monitorNotifier.a(region);
                    break;
                }
            }
        }
        for (Region region : new ArrayList<>(rangedRegions)) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matches(beacon)) {
                    inRegion.add(beacon);
                }
            }
            if (!inRegion.isEmpty() && rangeNotifier != null) {
                rangeNotifier.a(inRegion, region);
            }
        }
    }
}
