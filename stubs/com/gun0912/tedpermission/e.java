// Stand-in for the runtime permission library's builder (not served for this build): checks
// each permission with Android's own check and tells the listener which were denied.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class e {
    private final Context context;
    private b_2 listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    private e(Context context) {
        this.context = context;
    }

    public static e a(Context context) {
        return new e(context);
    }

    public e a(b_2 listener) {
        this.listener = listener;
        return this;
    }

    public e a(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public e a(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public void b() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.a();
        } else {
            listener.a(denied);
        }
    }
}
