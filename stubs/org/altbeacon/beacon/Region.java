// Stand-in for the beacon scanning library's Region (a device library, not served for this
// build): a named filter on the three id parts, null matching any value.
package org.altbeacon.beacon;

public class Region {
    private final String uniqueId;
    private final f id1, id2, id3;

    public Region(String uniqueId, f id1, f id2, f id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean matches(Beacon beacon) {
        return same(id1, beacon.b()) && same(id2, beacon.c()) && same(id3, beacon.d());
    }

    private static boolean same(f want, f have) {
        return want == null || want.toString().equalsIgnoreCase(String.valueOf(have));
    }
}
