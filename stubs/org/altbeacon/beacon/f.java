// Stand-in for the beacon scanning library's identifier (a device library, not served for this
// build): one beacon id part kept as text.
package org.altbeacon.beacon;

public class f {
    private final String value;

    private f(String value) {
        this.value = value;
    }

    public static f e(String value) {
        return new f(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
