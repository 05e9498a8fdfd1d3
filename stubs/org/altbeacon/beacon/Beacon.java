// Stand-in for the beacon scanning library's Beacon (a device library, not served for this
// build): a sighting's three id parts and its signal strength.
package org.altbeacon.beacon;

public class Beacon {
    private final f id1, id2, id3;
    private final int rssi;

    public Beacon(f id1, f id2, f id3, int rssi) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.rssi = rssi;
    }

    public f b() { return id1; }

    public f c() { return id2; }

    public f d() { return id3; }

    public int e() { return rssi; }
}
