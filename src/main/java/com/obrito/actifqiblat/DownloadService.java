/*
 * Fills in the app-specific hooks of NearbyCore for a download service. On API 26 and up,
 * startFore creates a notification channel named from string resources and runs the service in the
 * foreground under notification id 1. stopFore leaves the foreground and cancels that same id, so
 * the two ids must stay equal. Below API 26 both calls do nothing. The remaining overrides supply
 * notification builders with the app icon, an intent to MainActivity and a null azan service.
 */
package com.obrito.actifqiblat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class DownloadService extends NearbyCore {

    private String tag="downloadService";

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void startFore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = getStringResourceByName(this, "default_notification_channel_id");
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getStringResourceByName(this, "app_name"), NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            // The notification carries empty title and text; it serves only to satisfy
            // startForeground.
            Notification notification = notificationBuilder.setContentTitle("").setContentText("").build();

            startForeground(1, notification);
            Log.d(tag, "startForeground");
        }
    }

    @Override
    public  void stopFore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(1);
        }
    }

    @Override
    public void startForegroundService(Context context, Intent intent) {
        // From API 26 the start is handed to a new DownloadStartService with the same context and
        // intent; older versions call startService directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //at least SDK 26
            new DownloadStartService(context, intent);
        }  else {
            context.startService(intent);
        }

    }

    @Override
    public Notification.Builder buildNotification(Context context, String channel_id) {
        Notification.Builder builder = null;
        builder = new Notification.Builder(context);
        // Both branches set the same icon, so channel_id does not change the result, but it must
        // not be null because equals is called on it.
        if (channel_id.equals("restaurant")) {
            builder.setSmallIcon(R.drawable.appicon);
        } else {
            builder.setSmallIcon(R.drawable.appicon);
        }

        return builder;
    }

    @Override
    public Notification.Builder buildNotification16(Context context, String channel_id) {
        Notification.Builder builder = null;
        builder = new Notification.Builder(context);
        if (channel_id.equals("restaurant")) {
            builder.setSmallIcon(R.drawable.appicon);
        } else {
            builder.setSmallIcon(R.drawable.appicon);
        }

        return builder;
    }



    @Override
    public Intent getMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    public Intent getAzanService(Context context) {
        // Returns null, so callers get no azan service intent from this class.
        return null;
    }


}
