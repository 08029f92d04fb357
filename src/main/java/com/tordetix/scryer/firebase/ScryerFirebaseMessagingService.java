/*
 * Turns each received message whose a() part is non-null into a system notification. Tapping the
 * notification opens the first activity declared in the package. New push tokens are forwarded as
 * system properties, the same way ScryerFirebaseInstanceIDService does it. On API 26 and later, a
 * high-importance channel is created once per service instance and each notification is posted to
 * it. On older versions, high priority is set on the notification instead.
 */
package com.tordetix.scryer.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.a_2;
import com.tordetix.scryer.ScryerJNI;

public class ScryerFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Used as the notification id and incremented per message, so each message gets its own
     * notification instead of replacing the last one. Static, so a recreated service goes on
     * counting.
     */
    protected static int messageID = 0;

    protected static final String CHANNEL_ID = "com.tordetix.scryer.firebase.PushChannel";

    /**
     * Created on the first notification at API 26 or later. It stays null below API 26.
     */
    protected NotificationChannel channel;

    @Override
    public void onDeletedMessages() {
    }

    private void sendNotification(String title, String message) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (channel == null && Build.VERSION.SDK_INT >= 26) {
            channel = new NotificationChannel(CHANNEL_ID, "Scryer Push Channel", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channel);
        }

        ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
        // FLAG_UPDATE_CURRENT with request code 0 makes every notification share one
        // PendingIntent, which is updated each time with the latest intent.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        int icon = appInfo.icon;
        PackageManager manager = this.getPackageManager();

        // The first declared activity of the package is opened when the notification is tapped
        String packName = appInfo.packageName;
        String className = null;
        try {
            // Takes activities[0], so a null or empty activity list throws; the exception is
            // caught and no notification is shown. A relative name is prefixed with the package,
            // e.g. package com.example with ".MainActivity" gives com.example.MainActivity.
            PackageInfo info = manager.getPackageInfo(packName, PackageManager.GET_ACTIVITIES);
            className = info.activities[0].name;
            if (className.startsWith(".")) {
                className = packName + className;
            }
        } catch (Exception ex) {
            return;
        }
        Intent resultIntent = null;
        try {
            // If Class.forName cannot find the activity, the notification is also dropped
            // silently.
            resultIntent = new Intent(this, Class.forName(className));
        } catch (Exception ex) {
            return;
        }

        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the activity forward
        // rather than stacking a new one on top of it.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, pendingFlags);


        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(icon)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT < 26) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            notificationBuilder.setChannelId(CHANNEL_ID);
        }

        Notification notification = notificationBuilder.build();

        notificationManager.notify(messageID++, notification);
    }

    @Override
    public void onMessageReceived(a_2 message) {
        // Messages whose a() is null produce no notification and no log line.
        if (message.a() != null) {
            String title = message.a().a();
            String body = message.a().b();
            Log.i("scryer", "FCM onMessageReceived: " + title + ", " + body);
            sendNotification(title, body);
        }
    }

    /**
     * Sets the same two properties as ScryerFirebaseInstanceIDService.checkToken. Whichever path
     * runs last leaves PushProvider as "firebase" and PushToken as the newest token.
     */
    public void onNewToken(String token) {
        Log.i("scryer", "Push Token: " + token);
        ScryerJNI.setSystemProperty("PushProvider", "firebase");
        ScryerJNI.setSystemProperty("PushToken", token);
    }
}
