// Stand-in for the beacon scanning library's monitor notifier (a device library, not served for
// this build): region entered, left, or its state changed.
package org.altbeacon.beacon;

public interface g {
    void a(Region region);

    void b(Region region);

    void a(int state, Region region);
}
