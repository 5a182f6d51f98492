/*
 * Posts a notification through the system NotificationManager with the current activity's
 * application context. On API 26 and above it first creates the channel, which the builder needs
 * there.
 */
package com.welvolio.banpresto.tester;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.welvolio.banpresto.UnityPlayerActivity;

/** Posts a local notification, to try out how push messages are shown. */
public class UPushNotification {
    static final String CHANNEL_ID = "upush_test";
    /**
     * The id rises with each send, so a new notification is added rather than replacing the last
     * one. It restarts at 1 in each process.
     */
    static int nextId = 1;

    public static void send(String ticker, String title, String text) {
        Context context = UnityPlayerActivity.getCurrentActivity().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does not recreate it, so calling this on
            // every send is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification when it is tapped.
        builder.setSmallIcon(android.R.drawable.ic_dialog_info).setTicker(ticker).setContentTitle(title)
                .setContentText(text).setAutoCancel(true);
        manager.notify(nextId++, builder.build());
    }
}
