// Stand-in for the beacon scanning library's BeaconManager (a device library, not served for
// this build): tells whether Bluetooth LE is present and switched on.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BeaconManager {
    private final Context context;

    private BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BeaconManager getInstanceForApplication(Context context) {
        return new BeaconManager(context);
    }

    public boolean checkAvailability() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new RuntimeException("Bluetooth LE not supported by this device");
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
