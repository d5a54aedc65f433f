package com.zentatix.orange.helper;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.zentatix.orange.R;
import com.zentatix.orange.activity.LoginActivity;
import com.zentatix.orange.activity.MainActivity;

import java.util.List;

public class NotificationPush {

    public static final String NOTIFICATION = "notification";
    public static final String MESSAGE = "msg";

    /**
     * The Notification tag used when showing a notification. If the notification is canceled, this tag must match the one used
     * to show the notification.
     */
    private static final String NOTIFICATION_TAG = "Push";

    /**
     * Shows the notification, or updates a previously shown notification with the same id.
     *
     * @param context the application context
     * @param title   the title to show in the notification
     * @param body    the body text to show in the notification
     * @param type    the type of notification
     * @param id      the id used for the notification, in order to determine which notification to update (if a notification
     *                was shown previously)
     */
    public static void notify(final Context context, final String title, final String body, String type, int id, String tel, int mon, int etx) {

        Resources res = context.getResources();
        Bitmap picture = BitmapFactory.decodeResource(res, R.drawable.logo);

        Intent intent;

        // When MainActivity has no live instance, the tap opens LoginActivity; the id extra is
        // added only for MESSAGE type.
        if (MainActivity.statMainInst == null) {
            intent = new Intent(context, LoginActivity.class);
            intent.putExtra("notif", type);
            if (type.equals(MESSAGE)) {
                intent.putExtra("id", id);
            }
            intent.putExtra("etx", etx);
            intent.putExtra("fromx", 1);
        }
        else {
            // Reopen the activity currently on top
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is read: MainActivity is live, so the app's task is there.
            final List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);

            String notif = "";

            final ComponentName componentInfo = runningTaskInfos.get(0).topActivity;

            intent = new Intent();
            // intentNot2 is filled in alongside intent but never reaches the notification; only
            // intent becomes the content intent.
            Intent intentNot2 = new Intent();

            intent.setComponent(componentInfo);
            intentNot2.setComponent(componentInfo);

            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            intentNot2.setAction(Intent.ACTION_MAIN);
            intentNot2.addCategory(Intent.CATEGORY_LAUNCHER);

            intent.putExtra("notif", type);
            intent.putExtra("id", id);

            intentNot2.putExtra("id", id);

            intent.putExtra("etx", etx);
            intentNot2.putExtra("etx", etx);

            // fromx tells the two intents apart: 1 on the one attached to the notification, 0 on
            // the other.
            intent.putExtra("fromx", 1);
            intentNot2.putExtra("fromx", 0);

            // notification details
            intent.putExtra("body", body);
            intentNot2.putExtra("body", body);


            // additional notification details
            if ((etx==4) && (tel.length()>0)) {
                notif = tel;
            }
            else if ((etx==1) && (tel.length()>0) && (mon>0)) {
                notif = tel+"¤"+mon;
            }
            // With no extra detail, intent keeps the type in "notif"; only intentNot2 gets an
            // empty string.
            if (notif.length()>0) {
                intentNot2.putExtra("notif",notif );
                intent.putExtra("notif", notif);
            }
            else {
                intentNot2.putExtra("notif","" );
            }

        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_push)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(picture)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title))
                .setAutoCancel(true);


        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name plus "10"; the id set on the builder below must
            // be built the same way or the notification is not posted on O and later.
            final String NOTIFICATION_CHANNEL_ID = context.getPackageName()+"10";
            final String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);

            // disable vibration
            notificationChannel.enableVibration(false);

            // set color of the notification
            builder.setColor(Color.GREEN);

            // post on the channel created above
            builder.setChannelId(context.getPackageName()+"10");

            nm.createNotificationChannel(notificationChannel);
        }

        final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Waveform in milliseconds: start at once, 400 on, 200 off, 400 on; -1 plays it once
        // without repeating.
        long[] pattern = {0, 400, 200, 400};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
        else {
            v.vibrate(pattern, -1); }

        notify(context, builder.build(), id);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification notification, int id) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under NOTIFICATION_TAG, so cancel must use the same tag together with the id.
        nm.notify(NOTIFICATION_TAG, id, notification);
    }

    /**
     * Cancels any notifications of the specified id.
     *
     * @param context the application context
     * @param id      the id of the notification to cancel
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context, int id) {

        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_TAG, id);
    }
}
