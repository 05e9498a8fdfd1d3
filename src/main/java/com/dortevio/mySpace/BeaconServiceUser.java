/*
 * Runs a background AltBeacon scan, keeps only beacons whose first identifier equals one fixed
 * UUID, and publishes the strongest one's major and minor into AppState. onCreate prepares
 * preferences, lists, the adapter and scan timing, then binds the manager. The library then calls
 * onBeaconServiceConnect, which installs the monitor and range notifiers and starts both over
 * identifier-less regions. Each ranging callback rebuilds the filtered list and picks the highest
 * RSSI. When the app has launched and the always-on preference is set, it also opens
 * mLockerPrivateActivity. The AppState flags isBeaconServiceRunning and isBeaconInRange are shared
 * with the activities.
 */
package com.dortevio.mySpace;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;

public class BeaconServiceUser extends Service implements BeaconConsumer {
	
	public BeaconManager beaconManager;
	public Region region;
	
	//beacon list to be adapted
	public ArrayList<Beacon> beacons;
	public ArrayList<Beacon> filteredBeacons;
	// Scanned Beacon adapter declaration
	public BeaconAdapter adapter;
	public SharedPreferences prefs;

	// shared preference "BeaconSwitch"
	SharedPreferences switchPrefs;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppState.isBeaconServiceRunning = true;
		switchPrefs = getSharedPreferences("BeaconSwitch", Context.MODE_PRIVATE);
		switchPrefs.edit();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		filteredBeacons = new ArrayList<Beacon>();
		beacons = new ArrayList<Beacon>();
		
		adapter = new BeaconAdapter(this);
		
		AppState.isBeaconInRange = false;

		region = new Region("default", Identifier.parse("9208DF5F-1D0B-4FAB-A86B-8624027D30E2"), null, null);
		beaconManager = BeaconManager.getInstanceForApplication(this);
		// Each foreground cycle scans for 1.5 s and then pauses 2 s, so ranging results arrive
		// roughly every 3.5 s.
		beaconManager.setForegroundScanPeriod(1500L);
		beaconManager.setForegroundBetweenScanPeriod(2000L);
		
		
		// Loading sets isStartRequested just before startService. If neither that flag nor the
		// always-on setting is true, the service asks to stop and clears both flags.
		if(AppState.useBeaconAlways == false && AppState.isStartRequested == false) {
			stopSelf();
			AppState.isBeaconServiceRunning = false;
			AppState.isStartRequested = false;
		}
		
		beaconManager.bind(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
		@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bind in onCreate so the manager stops delivering callbacks to this
		// consumer.
		beaconManager.unbind(this);
	}
	

	@Override
	public void onBeaconServiceConnect() {
		// specify the ranging actions
		beaconManager.setMonitorNotifier(new MonitorNotifier() {
			@Override
			public void didEnterRegion(Region region) {
				try {
					//let range beacons for region after enter
					beaconManager.startRangingBeaconsInRegion(BeaconServiceUser.this.region);
				} catch (RemoteException e) {}
				
				Log.i("GoPlusBeaconApp", "I just saw an beacon for the first time!");
			}
			
 
			@Override
			public void didExitRegion(Region region) {
				Log.i("GoPlusBeaconApp", "I no longer see an beacon");
				AppState.isBeaconInRange = false;
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
				Log.i("GoPlusBeaconApp", "I have just switched from seeing/not seeing beacons: " + state);
			}
		});
 
		try {
			// A region with all identifiers null matches every beacon, so any beacon triggers the
			// enter and exit callbacks.
			beaconManager.startMonitoringBeaconsInRegion(new Region("myMonitoringUniqueId", null, null, null));
		} catch (RemoteException e) {	}

		beaconManager.setRangeNotifier(new RangeNotifier() {
 
			@SuppressWarnings("unchecked")
			@Override
			public void didRangeBeaconsInRegion(Collection beacons, Region region) {
				// beacons are detected
				AppState.isBeaconInRange = true;
				// The preference is re-read on every ranging cycle, so a settings change takes
				// effect on the next scan. The key is spelled "useBeaconAllway".
				AppState.useBeaconAlways = prefs.getBoolean("useBeaconAllway", false);
				
				filteredBeacons.clear();
				BeaconServiceUser.this.beacons.clear();
				
				// Starting at -300 ensures the first real RSSI always wins the comparison.
				// beacon_num defaults to 0, so a single match is used without running the loop.
				// Example: RSSIs -70, -58 and -81 end with max_rss -58 and beacon_num 1.
				int max_rss = -300;
				int beacon_num = 0;
				BeaconServiceUser.this.beacons.addAll(beacons);
				
				for(int i=0; i<BeaconServiceUser.this.beacons.size(); i++) {
					// The UUID is upper-cased before comparing, so identifiers rendered in lower
					// case still match.
					if(BeaconServiceUser.this.beacons.get(i).getId1().toString().toUpperCase().equals("9208DF5F-1D0B-4FAB-A86B-8624027D30E2") ) {
						
						BeaconServiceUser.this.filteredBeacons.add(BeaconServiceUser.this.beacons.get(i));
					}
				}
				
				// All later selection reads items through the adapter after it has been handed the
				// filtered list.
				adapter.setBeacons(BeaconServiceUser.this.filteredBeacons);
				adapter.notifyDataSetChanged();
				
				if(adapter.getCount() > 0 ) {
					
					if(adapter.getCount() > 1) {
						for(int i=0; i<adapter.getCount(); i++) {
							if(adapter.getItem(i).getRssi() > max_rss ) {
								max_rss = adapter.getItem(i).getRssi();
								beacon_num = i;
							}
						}
						
					}
					
					// Both branches store the chosen beacon's major and minor as strings. Only the
					// launched-and-always-on branch also opens the locker screen, and it repeats
					// this on every cycle in which beacons are seen.
					if(AppState.isAppLaunched == true && AppState.useBeaconAlways == true) {
						
						AppState.beaconMajor = "" + adapter.getItem(beacon_num).getId2();
						
						AppState.beaconMinor = "" + adapter.getItem(beacon_num).getId3();
						
						Context context = getApplicationContext();
						Intent intent = new Intent(context, mLockerPrivateActivity.class);
						// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
						// application context, not from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						
					} else {

						AppState.beaconMajor = "" + adapter.getItem(beacon_num).getId2();
						
						AppState.beaconMinor = "" + adapter.getItem(beacon_num).getId3();
						Log.i("appdebug", AppState.beaconMinor);
					}
					
				}
				
			}
		});
 
		try {
			beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
		} catch (RemoteException e) {	}
	}
}
