package com.zentatix.orange.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The receiver that ServiceRun and ServiceRunOreo name: it starts the socket listener service for
 * the device's version again.
 */
public class FireBroad extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // From Android 8 a service started from the background must be started as a foreground
        // service, and it must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ServiceRunOreo.class));
        } else {
            context.startService(new Intent(context, ServiceRun.class));
        }
    }
}
