/*
 * Holds the beacons shown in a simple text list; setBeacons swaps in a whole new set each time.
 */
package com.dortevio.mySpace;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;

/**
 * Adapter over the beacons BeaconServiceUser has filtered from the last sighting.
 */
public class BeaconAdapter extends ArrayAdapter<Beacon> {
	public BeaconAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}

	/**
	 * Clears before adding, so only the latest beacons are listed and old ones never pile up.
	 */
	public void setBeacons(ArrayList<Beacon> beacons) {
		clear();
		addAll(beacons);
	}
}
