/*
 * When the instance ID token is refreshed, overwrites "token_code" in the private
 * "token_registration" preferences with an empty string, discarding the stored token.
 */
package com.dortevio.mySpace;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    @Override
    public void onTokenRefresh() {

        prefs = this.getSharedPreferences("token_registration", Context.MODE_PRIVATE);
        editor = prefs.edit();

        editor.putString("token_code","");
        // commit writes synchronously before the callback returns.
        editor.commit();
    }
}
