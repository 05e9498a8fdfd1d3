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
import org.altbeacon.beacon.b_2;
import org.altbeacon.beacon.c_2;
import org.altbeacon.beacon.f;
import org.altbeacon.beacon.g;
import org.altbeacon.beacon.h;

public class BeaconServiceUser extends Service implements b_2 {
	
	public c_2 beaconManager;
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
		AppState.isReady = true;
		switchPrefs = getSharedPreferences("BeaconSwitch", 0);
		switchPrefs.edit();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		filteredBeacons = new ArrayList<Beacon>();
		beacons = new ArrayList<Beacon>();
		
		adapter = new BeaconAdapter(this);
		
		AppState.isSeatOpen = false;

		region = new Region("default", f.e("9208DF5F-1D0B-4FAB-A86B-8624027D30E2"), null, null);
		beaconManager = c_2.a((Context) this);
		beaconManager.a(1500L);
		beaconManager.b(2000L);
		
		
		if(AppState.isActive == false && AppState.isExpired == false) {
			stopSelf();
			AppState.isReady = false;
			AppState.isExpired = false;
		}
		
		beaconManager.a((b_2) this);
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
		beaconManager.b(this);
	}
	

	@Override
	public void a() {
		// specify the ranging actions
		beaconManager.a(new g() {
			@Override
			public void a(Region region) {
				try {
					//let range beacons for region after enter
					beaconManager.b(BeaconServiceUser.this.region);
				} catch (RemoteException e) {}
				
				Log.i("GoPlusBeaconApp", "I just saw an beacon for the first time!");
			}
			
 
			@Override
			public void b(Region region) {
				Log.i("GoPlusBeaconApp", "I no longer see an beacon");
				AppState.isSeatOpen = false;
			}

			@Override
			public void a(int state, Region region) {
				Log.i("GoPlusBeaconApp", "I have just switched from seeing/not seeing beacons: " + state);
			}
		});
 
		try {
			beaconManager.a(new Region("myMonitoringUniqueId", null, null, null));
		} catch (RemoteException e) {	}

		beaconManager.a(new h() {
 
			@SuppressWarnings("unchecked")
			@Override
			public void a(Collection beacons, Region region) {
				// beacons are detected
				AppState.isSeatOpen = true;
				AppState.isActive = prefs.getBoolean("useBeaconAllway", false);
				
				filteredBeacons.clear();
				BeaconServiceUser.this.beacons.clear();
				
				int max_rss = -300;
				int beacon_num = 0;
				BeaconServiceUser.this.beacons.addAll(beacons);
				
				for(int i=0; i<BeaconServiceUser.this.beacons.size(); i++) {
					if(BeaconServiceUser.this.beacons.get(i).b().toString().toUpperCase().equals("9208DF5F-1D0B-4FAB-A86B-8624027D30E2") ) {
						
						BeaconServiceUser.this.filteredBeacons.add(BeaconServiceUser.this.beacons.get(i));
					}
				}
				
				adapter.setBeacons(BeaconServiceUser.this.filteredBeacons);
				adapter.notifyDataSetChanged();
				
				if(adapter.getCount() > 0 ) {
					
					if(adapter.getCount() > 1) {
						for(int i=0; i<adapter.getCount(); i++) {
							if(adapter.getItem(i).e() > max_rss ) {
								max_rss = adapter.getItem(i).e();
								beacon_num = i;
							}
						}
						
					}
					
					if(AppState.isRegistered == true && AppState.isActive == true) {
						
						AppState.userName = "" + adapter.getItem(beacon_num).c();
						
						AppState.userTeam = "" + adapter.getItem(beacon_num).d();
						
						Context context = getApplicationContext();
						Intent intent = new Intent(context, mLockerPrivateActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						
					} else {

						AppState.userName = "" + adapter.getItem(beacon_num).c();
						
						AppState.userTeam = "" + adapter.getItem(beacon_num).d();
						Log.i("appdebug", AppState.userTeam);
					}
					
				}
				
			}
		});
 
		try {
			beaconManager.b(new Region("myRangingUniqueId", null, null, null));
		} catch (RemoteException e) {	}
	}
}
