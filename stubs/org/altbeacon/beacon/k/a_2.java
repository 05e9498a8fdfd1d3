// Stand-in for the beacon scanning library's background power saver (a device library, not
// served for this build): it registers itself with the Application for the activities' changes,
// which the library's scan rate follows; with no radio here there is no rate to change.
package org.altbeacon.beacon.k;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class a_2 implements Application.ActivityLifecycleCallbacks {
    public a_2(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityResumed(Activity activity) {}

    @Override public void onActivityPaused(Activity activity) {}

    @Override public void onActivityCreated(Activity activity, Bundle state) {}

    @Override public void onActivityStarted(Activity activity) {}

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
