/*
 * Creates an AltBeacon BackgroundPowerSaver at startup so beacon scanning slows while the app is
 * in the background.
 */
package com.dortevio.mySpace;

import android.app.Application;

public class mPowerSaveApplication extends Application {

  public void onCreate() {
    super.onCreate();
      // The instance registers itself with the application; it is not kept.
      new org.altbeacon.beacon.powersave.BackgroundPowerSaver(this);

  }

}
