// Stand-in for the beacon scanning library's consumer (a device library, not served for this
// build): told when the scanning service is bound.
package org.altbeacon.beacon;

public interface b_2 {
    void a();
}
