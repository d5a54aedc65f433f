/*
 * Foreground counterpart of ServiceRun. It watches the user's ttn/socket node and turns posts of
 * two known types into notifications through NotificationPush. All of its setup happens in
 * onCreate: it creates the notification channel, promotes the service to the foreground with a
 * persistent notification, then attaches the database listener. Because onCreate runs once per
 * service instance, repeated start requests never attach a second listener. onDestroy and
 * onTaskRemoved clear instRun and set the same ten-second FireBroad alarm as ServiceRun, sharing
 * its PendingIntent.
 */
package com.zentatix.orange.helper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.zentatix.orange.R;
import com.zentatix.orange.activity.LoginActivity;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.Post;
import com.zentatix.orange.model.Users;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;

public class ServiceRunOreo extends Service {

    /**
     * Channel id for the persistent foreground notification, kept apart from the channel
     * NotificationPush creates for the pushed notifications.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    private int count = 0;
    /**
     * Points at the live instance from onCreate until onDestroy or onTaskRemoved.
     */
    public static ServiceRunOreo instRun;
    /** The socket node and its listener, detached when the service is destroyed. */
    private DatabaseReference socketRef;
    private ValueEventListener socketListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel must exist before the notification is posted, because on Android O and later
        // a notification on a missing channel is not shown.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, LoginActivity.class);
        // Tapping the persistent notification opens LoginActivity (request code 0, no flags).
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("TTn")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_stat_push)
                .setContentIntent(pendingIntent)
                .build();
        // Notification id 1 marks the service as foreground and keeps the notification on screen
        // while it runs. It does not use NotificationPush's "Push" tag.
        startForeground(1, notification);

        instRun = ServiceRunOreo.this;
        final Users user = PrefApp.getUser(getApplicationContext());

        FirebaseDatabase instance;
        instance = FirebaseDatabase.getInstance();

        if (user != null) {
            // As in ServiceRun, user id 42 gives the path ttn/socket/42. With no stored user, the
            // service stays in the foreground without listening.
            socketRef = instance.getReference("ttn/socket").child(user.getId() + "");

            // The first callback brings every waiting post, and each later change to the node
            // fires another callback.
            socketListener = socketRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Deleting a handled child fires this callback again with what is left, while
                    // children of other types are seen again on each change.
                    for (DataSnapshot doc : dataSnapshot.getChildren()) {
                        doc.getKey();

                        // A child that can't be read as Post, or has no type, throws, is printed
                        // and skipped, and the remaining children are still processed.
                        try {
                            Post post = doc.getValue(Post.class);

                            if (post.getType().equals("TTN__NOTIF")) {

                                // The post is deleted before notifying, so later firings of this
                                // listener no longer see it.
                                doc.getRef().removeValue();

                                String title = post.getTitle();
                                String body = post.getBody();

                                String tel = post.getTel();
                                int mon = post.getMon();
                                int etx = post.getEtx();
                                int id = post.getId();

                                // The two branches differ only in the type constant passed on,
                                // which decides the extras NotificationPush puts on the login
                                // intent.
                                NotificationPush.notify(getApplicationContext(), title, body, NotificationPush.NOTIFICATION,id, tel, mon, etx);
                            }
                            else if (post.getType().equals("TTN__MESSAGE")) {

                                doc.getRef().removeValue();

                                String title = post.getTitle();
                                String body = post.getBody();

                                String tel = post.getTel();
                                int mon = post.getMon();
                                int etx = post.getEtx();
                                int id = post.getId();

                                NotificationPush.notify(getApplicationContext(), title, body, NotificationPush.MESSAGE,id, tel, mon, etx);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the base Service's default return value, unlike ServiceRun's START_NOT_STICKY. All
        // of its work is already done in onCreate.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        // Clearing instRun and detaching the listener means a destroyed instance neither stays
        // reachable nor keeps posting notifications.
        instRun = null;
        if (socketRef != null)
            socketRef.removeEventListener(socketListener);
        // As in ServiceRun, FireBroad starts the service again ten seconds later.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 289, new Intent(getApplicationContext(), FireBroad.class), 0);

        // The alarm is due ten seconds from now, e.g. 12:00:00 gives 12:00:10, and RTC_WAKEUP
        // fires it even when the device sleeps.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Add seconds
        calendar.add(Calendar.SECOND, 10);

        final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 289 and the FireBroad intent match ServiceRun's, so both services share one
        // pending alarm and a later set replaces it.
        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        instRun = null;
        // Task removal sets the same alarm but leaves the listener attached, which onDestroy
        // detaches if it follows.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 289, new Intent(getApplicationContext(), FireBroad.class), 0);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 10);
        final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    private void createNotificationChannel() {
        // Channels only exist from Android O onward, so on older versions nothing is created and
        // the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // Creating a channel that already exists with the same id does not add a duplicate, so
            // this is harmless each time onCreate runs.
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
