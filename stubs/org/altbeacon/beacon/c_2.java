// Stand-in for the beacon scanning library's scanning manager (a device library, not served for
// this build). There is no radio here: it keeps the consumer, notifiers and regions it is handed,
// and see() delivers a sighting to them as the device would. Regions are kept by their unique id,
// so ranging or monitoring the same id again replaces it, and a region is entered once until a
// sighting without it leaves it.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class c_2 {
    private static c_2 instance;

    public long foregroundScanPeriod, foregroundBetweenScanPeriod;
    public b_2 consumer;
    public g monitorNotifier;
    public h rangeNotifier;
    private final Map<String, Region> monitoredRegions = new LinkedHashMap<>();
    private final Map<String, Region> rangedRegions = new LinkedHashMap<>();
    private final Set<String> entered = new HashSet<>();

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
            entered.clear();
        }
    }

    public void a(g notifier) {
        monitorNotifier = notifier;
    }

    public void a(h notifier) {
        rangeNotifier = notifier;
    }

    public void a(Region region) throws RemoteException {
        monitoredRegions.put(region.getUniqueId(), region);
    }

    public void b(Region region) throws RemoteException {
        rangedRegions.put(region.getUniqueId(), region);
    }

    /** A sighting: monitored regions that match are entered, those entered that don't are left, ranged ones get the beacons. */
    public void see(Collection<Beacon> beacons) {
        for (Region region : new ArrayList<>(monitoredRegions.values())) {
            boolean seen = false;
            for (Beacon beacon : beacons) {
                seen |= region.matches(beacon);
            }
            if (monitorNotifier != null && seen && entered.add(region.getUniqueId())) {
                monitorNotifier.a(region);
            } else if (monitorNotifier != null && !seen && entered.remove(region.getUniqueId())) {
                monitorNotifier.b(region);
            }
        }
        for (Region region : new ArrayList<>(rangedRegions.values())) {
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
