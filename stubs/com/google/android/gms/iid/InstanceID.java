// Stand-in for Play services' instance id (not served, and no Play services on this host): it
// issues a random token per sender and scope and keeps it, as the service would, until the app's
// data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("instance_id_stand_in", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            // Makes a random token on the device, unlike Play services, which obtains the token
            // from its servers over the network.
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key, token).commit();
        }
        return token;
    }
}
