package com.obrito.actifqiblat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service that must go to the foreground: startForegroundService on Android 8.0 and
 * later, startService before that.
 */
public class DownloadStartService {

    public DownloadStartService(Context context, Intent intent) {
        // From Android 8.0 a background start must use startForegroundService. The service then
        // has to call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
