/*
 * Turns each incoming GCM message into a system notification. onMessageReceived takes the "title"
 * and "message" strings from the data bundle and passes them to showNotification, which builds a
 * notification with the default sound. Tapping the notification opens the Loading activity.
 */
package com.dortevio.mySpace;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString returns null for a missing key, and that null then goes to the builder
        // as the title or text.
        String title = data.getString("title");
        String message = data.getString("message");

        showNotification(title, message);
    }

    // 노티피케이션을 이용한 메시지 사용자에게 전달
    private void showNotification(String title, String message) {
        Intent notifIntent = new Intent(this, Loading.class);

        // CLEAR_TOP closes any activities above an existing Loading in the task instead of
        // stacking another one on top.
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_setting_dark);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_ONE_SHOT));

        // The id is always 0, so each new message replaces the previous notification instead of
        // adding a second one.
        notifManager.notify(0, builder.build());
    }
}
