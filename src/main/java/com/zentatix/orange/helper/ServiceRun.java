/*
 * Background service that watches the signed-in user's node under ttn/socket in Firebase Realtime
 * Database and turns posts of two known types into device notifications. onStartCommand reads the
 * stored user from PrefApp and attaches one value listener. For each matching post, the listener
 * deletes it from the database and then passes its fields to NotificationPush.notify. The static
 * instRun points at the live instance until onDestroy or onTaskRemoved. Both of those set a
 * wake-up alarm that sends a broadcast to FireBroad ten seconds later.
 */
package com.zentatix.orange.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.Post;
import com.zentatix.orange.model.Users;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;

public class ServiceRun extends Service {

    private int count = 0;
    /**
     * Lets other code reach the running instance; it is null again after onDestroy or
     * onTaskRemoved.
     */
    public static ServiceRun instRun;
    /** The socket node and its listener, attached by the first start and detached when the service is destroyed. */
    private DatabaseReference socketRef;
    private ValueEventListener socketListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is only used through start requests.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instRun = ServiceRun.this;
        final Users user = PrefApp.getUser(getApplicationContext());


        FirebaseDatabase instance;
        instance = FirebaseDatabase.getInstance();


        // With no stored user, no listener is attached and the service stays idle. A later start
        // keeps the listener already attached.
        if (user != null && socketRef == null) {
            // The numeric user id becomes the child key, e.g. user id 42 gives the path
            // ttn/socket/42.
            socketRef = instance.getReference("ttn/socket").child(user.getId() + "");

            // A value listener delivers the whole node once when attached and again after every
            // change, so posts that were already waiting are handled at once.
            socketListener = socketRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Each child is one post. Removing a handled child changes the node, which
                    // fires onDataChange again with the remaining children. Children of other
                    // types stay in place and are visited again on every change.
                    for (DataSnapshot doc : dataSnapshot.getChildren()) {
                        doc.getKey();

                        // The try covers one child at a time. A child that can't be mapped to
                        // Post, or has no type, throws and is printed, and the loop goes on with
                        // the next child.
                        try {
                            Post post = doc.getValue(Post.class);

                            if (post.getType().equals("TTN__NOTIF")) {

                                // Deleting the post before notifying means a later firing of this
                                // listener no longer sees it, so it is shown once.
                                doc.getRef().removeValue();

                                String title = post.getTitle();
                                String body = post.getBody();

                                String tel = post.getTel();
                                int mon = post.getMon();
                                int etx = post.getEtx();
                                int id = post.getId();

                                // Both branches differ only in the type constant. NotificationPush
                                // uses it when it opens the login screen, where only MESSAGE adds
                                // the id extra.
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


        // START_NOT_STICKY means the system does not recreate the service after killing it, so any
        // restart here depends on the alarm set in onDestroy and onTaskRemoved.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        instRun = null;
        if (socketRef != null)
            socketRef.removeEventListener(socketListener);
        // Ten seconds after the service is destroyed, FireBroad starts it again.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 289, new Intent(getApplicationContext(), FireBroad.class), 0);

        // Trigger time is now plus ten seconds, e.g. 12:00:00 gives 12:00:10. RTC_WAKEUP fires it
        // even when the device is asleep.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Add seconds
        calendar.add(Calendar.SECOND, 10);

        final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 289 with the same FireBroad intent yields the same PendingIntent here, in
        // onTaskRemoved and in ServiceRunOreo, so a later set replaces a pending alarm rather than
        // adding a second one.
        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        instRun = null;
        // Removing the app's task sets the same ten-second alarm, but the listener stays attached
        // here. onDestroy detaches it if it runs afterwards.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 289, new Intent(getApplicationContext(), FireBroad.class), 0);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 10);
        final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        super.onTaskRemoved(rootIntent);
    }
}
