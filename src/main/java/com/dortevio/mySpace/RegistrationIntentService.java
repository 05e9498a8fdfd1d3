/*
 * Fetches a GCM registration token on the IntentService worker thread and reports progress through
 * local broadcasts. "PushRegGenerating" goes out before the request, then "PushRegComplete"
 * carries the token in its "token" extra. If getToken throws IOException, the completion broadcast
 * is still sent, with a null token.
 */
package com.dortevio.mySpace;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PushRegGenerating"));

        String token = null;
        InstanceID gcm_instanceID = InstanceID.getInstance(this);
        try {
            // String literals are interned, so this lock is shared with any code that synchronizes
            // on the same literal.
            synchronized ("RegistrationIntentService") {
                token = gcm_instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.d("devlog", "GCM Reg Token received");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // send complete reg-token to events
        Intent completedIntent = new Intent("PushRegComplete");
        completedIntent.putExtra("token", token);

        LocalBroadcastManager.getInstance(this).sendBroadcast(completedIntent);
    }
}
