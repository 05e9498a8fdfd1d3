// Stand-in for Play services' push messaging (not served, and no Play services on this host).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
