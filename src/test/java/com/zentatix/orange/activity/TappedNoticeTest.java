/*
 * Drives what happens when a pushed notice is posted and then tapped. NotificationPush.notify, or
 * a running ServiceRunOreo reading entries under ttn/socket/<agent>, posts a notification.
 * tapped() pulls the intent its PendingIntent carries, and the test hands that intent to
 * MainActivity.onNewIntent, a fresh LoginActivity or a ChatActivity. Depending on type and amount,
 * the tap opens a recharge confirm or amount dialog, a pre-select dialog, the notices screen or a
 * chat. Helpers fake the task list and a phone app, and idle the main looper by fixed delays.
 * Recharges are checked in the server table and chat messages in the Firebase tree.
 */
package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.UIView.AppDialog;
import com.zentatix.orange.UIView.CodeRechargeDialog;
import com.zentatix.orange.UIView.MonDialog;
import com.zentatix.orange.UIView.PreSelectDialog;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.helper.NotificationPush;
import com.zentatix.orange.helper.ServiceRun;
import com.zentatix.orange.helper.ServiceRunOreo;
import com.zentatix.orange.model.ModelMessage;
import com.zentatix.orange.model.ModelNotif;
import com.zentatix.orange.model.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TappedNoticeTest extends AppCase {
    /**
     * Set by mainOnTop or directly by a test; afterTap reads its notices list, so it must be set
     * before a tap is processed.
     */
    private MainActivity main;

    /** MainActivity running and on top of the task, as NotificationPush reads it. */
    private void mainOnTop() {
        main = main(null);
        onTop(main);
        // Drains the starts made while MainActivity was built, so later lastStarted and dialled
        // calls see only what the tap itself starts.
        lastStarted();
    }

    private void onTop(Activity activity) {
        // Replaces the whole task list with this one task, so only one activity counts as on top
        // at a time.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private android.app.Notification posted(int id) {
        // Notices are looked up by the tag "Push" and the id given to notify; the result is null
        // until that pair is posted, which the tests poll on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("Push", id);
    }

    /** The intent that a tap on the posted notice delivers. */
    private Intent tapped(int id) {
        // getSavedIntent gives the intent stored in the content PendingIntent without firing it,
        // so each test chooses which component receives the tap.
        return shadowOf(posted(id).contentIntent).getSavedIntent();
    }

    /** The last activity started since the previous call, or null. */
    private Intent lastStarted() {
        Intent last = null;
        // Each getNextStartedActivity call consumes one queued start, so the loop both returns the
        // newest one and empties the queue.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    private static void idle(int ms) {
        // Runs the main-looper tasks due within the given time and advances the shadow clock;
        // later delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap's delayed steps: the notices shown at 500 ms and (re)loaded, then the chat at 1000 ms. */
    private void afterTap() {
        // 600 ms passes the 500 ms step; the wait then lets the notices list load before the
        // remaining 400 ms reach the 1000 ms chat step.
        idle(600);
        Await.until(() -> ((RecyclerView) main.findViewById(R.id.recycler_notif)).getAdapter().getItemCount() > 0);
        idle(400);
    }

    /** A phone app that answers ACTION_CALL. */
    private void dialer() {
        // Until this runs, nothing answers a tel: ACTION_CALL, which the permission test uses to
        // show that nothing is dialled without a phone app.
        ComponentName phone = new ComponentName("com.android.phone", "com.android.phone.Call");
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(phone);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(phone, call);
    }

    private String dialled() {
        // Takes the last started intent to be the call; for a tel: URI the scheme-specific part is
        // the dial string the tests compare.
        return lastStarted().getData().getSchemeSpecificPart();
    }

    private boolean stored(String sql, Object... args) {
        try {
            // Checked exceptions from server.rows become an AssertionError, so callers need no
            // throws clause and a failed query fails the test.
            return !server.rows(sql, args).isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the messages under a node of the tree (null for other entries). */
    private List<String> tree(String path) {
        final List<String> found = new ArrayList<>();
        // A one-element array lets the anonymous listener set a flag that the enclosing method
        // polls.
        final boolean[] read = {false};
        // Reads the node once; onCancelled leaves the flag false, so a cancelled read makes the
        // wait go on.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren())
                    found.add(child.getValue(ModelMessage.class).getMessage());
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Await.until(() -> read[0]);
        return found;
    }

    /** An entry under ttn/socket/<agent> for a service of its own: the tree and its listeners outlive the test. */
    private DatabaseReference socketOf(int agent, Intent service) {
        // The user id is stored before the service is created, and the returned reference uses the
        // same agent number.
        PrefApp.setUser(app, new Gson().fromJson("{\"id\":" + agent + ",\"nom\":\"Sami\"}", Users.class));
        Robolectric.buildService(ServiceRunOreo.class, service).create();
        signedIn();
        return FirebaseDatabase.getInstance().getReference("ttn/socket/" + agent);
    }

    /**
     * The title repeats the type, so posted notices can be matched by content title; id becomes
     * the notification id that posted(id) and tapped(id) take.
     */
    private static Map<String, Object> post(String type, int id, int etx) {
        Map<String, Object> post = new HashMap<>();
        post.put("type", type);
        post.put("title", type);
        post.put("body", "corps");
        post.put("tel", "");
        post.put("etx", etx);
        post.put("id", id);
        return post;
    }

    private static int chatOf(Intent started) {
        // Fails unless the tap started ChatActivity, then returns the id of the ModelNotif passed
        // as the params extra.
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        return ((ModelNotif) started.getParcelableExtra("params")).getId();
    }

    @Test
    public void aTappedRechargeNoticeDialsItsAmountOrAsksTheAmountFirst() {
        mainOnTop();
        dialer();
        PrefApp.setCoderecharge(app, "4321");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        // Amount 10 with a stored code, a granted permission and a phone app leads to a confirm
        // dialog whose OK dials at once.
        NotificationPush.notify(app, "Recharge", "22123456", NotificationPush.NOTIFICATION, 1, "22123456", 10, 1);
        main.onNewIntent(tapped(1));
        AppDialog confirm = (AppDialog) ShadowDialog.getLatestDialog();
        assertEquals("Recharge de 10 DT à 22123456", ((TextView) confirm.findViewById(R.id.txt_dialog)).getText().toString());
        confirm.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("*132*22123456*10*4321#", dialled());
        // The recharge row is written to the server asynchronously, so it is polled for rather
        // than asserted at once.
        Await.until(() -> stored("SELECT * FROM TTN__RECHARGE WHERE tel = ? AND mon = ? AND idUser = 1", "22123456", "10"));

        // 9999 takes the other branch: a MonDialog asks for the amount, and the typed 15 replaces
        // it in the dial string.
        NotificationPush.notify(app, "Recharge", "22123457", NotificationPush.NOTIFICATION, 2, "22123457", 9999, 1);
        main.onNewIntent(tapped(2));
        MonDialog ask = (MonDialog) ShadowDialog.getLatestDialog();
        assertEquals("Recharge de ? DT à 22123457", ((TextView) ask.findViewById(R.id.txt_mon)).getText().toString());
        ((EditText) ask.findViewById(R.id.edit_mon)).setText("15");
        ask.findViewById(R.id.btn_ok_mon).performClick();
        assertEquals("*132*22123457*15*4321#", dialled());
    }

    @Test
    public void theCodeThenThePermissionThenAPhoneAppAreNeededBeforeDialling() {
        mainOnTop();
        NotificationPush.notify(app, "Recharge", "22123456", NotificationPush.NOTIFICATION, 1, "22123456", 10, 1);
        main.onNewIntent(tapped(1));
        AppDialog confirm = (AppDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_btn_ok).performClick();
        // With no recharge code stored, OK first opens the code dialog; entering 4321 saves it
        // without dialling.
        CodeRechargeDialog code = (CodeRechargeDialog) ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.edit_recharge)).setText("4321");
        code.findViewById(R.id.btn_ok_recharge).performClick();

        // Second OK: the code is now present but CALL_PHONE is not granted, so the activity
        // requests it with code 2822.
        confirm.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(2822, shadowOf(main).getLastRequestedPermission().requestCode);
        // Clears the starts made so far, so the check after the grant sees only what the grant
        // starts.
        lastStarted();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(2822, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1000);
        // The permission is granted but no phone app exists: nothing starts, the confirm stays
        // open and no recharge row is written.
        assertNull(lastStarted());
        assertTrue(confirm.isShowing());
        assertFalse(stored("SELECT * FROM TTN__RECHARGE WHERE tel = ?", "22123456"));

        // Once a phone app is registered, the same confirm dialog dials and closes.
        dialer();
        confirm.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("*132*22123456*10*4321#", dialled());
        assertFalse(confirm.isShowing());
    }

    @Test
    public void aRechargeNoticeWithoutAmountOpensTheNotices() {
        mainOnTop();
        // Amount 0 skips both dialogs; after the delayed steps the notices screen is shown and no
        // dialog was ever opened.
        NotificationPush.notify(app, "Recharge", "22123456", NotificationPush.NOTIFICATION, 1, "22123456", 0, 1);
        main.onNewIntent(tapped(1));
        idle(1000);
        assertEquals("Notification", main.getSupportActionBar().getTitle());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPreSelectNoticeSendsTheChoiceToItsChat() {
        mainOnTop();
        // Type 4 opens the pre-select dialog, and its answer is written under ttn/tchat/ followed
        // by the notice id, here 741.
        NotificationPush.notify(app, "Pré-sélection", "22123456", NotificationPush.NOTIFICATION, 741, "22123456", 0, 4);
        main.onNewIntent(tapped(741));
        PreSelectDialog choose = (PreSelectDialog) ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.radio_preselect_absent).performClick();
        choose.findViewById(R.id.btn_ok_preselect).performClick();
        assertEquals(Collections.singletonList("(pre-select) Client injoignable"), tree("ttn/tchat/741"));
        // After a choice is sent, appDialog1 stays shown, unlike the cancel case below.
        assertTrue(main.appDialog1.isShowing());
    }

    @Test
    public void aCancelledPreSelectSaysSoAndWaitsForNothing() {
        mainOnTop();
        NotificationPush.notify(app, "Pré-sélection", "22123456", NotificationPush.NOTIFICATION, 742, "22123456", 0, 4);
        main.onNewIntent(tapped(742));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_preselect).performClick();
        assertEquals(Collections.singletonList("(pre-select) J'annule"), tree("ttn/tchat/742"));
        assertFalse(main.appDialog1.isShowing());
    }

    @Test
    public void aSocketEntryIsNotifiedAndRemovedAndItsTapOpensTheNoticesOrTheChat() {
        mainOnTop();
        // mainOnTop started ServiceRunOreo; its intent is reused to build that service here.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceRunOreo.class.getName(), service.getComponent().getClassName());
        DatabaseReference socket = socketOf(13, service);
        // A TTN__NOTIF entry with etx 0 and a TTN__MESSAGE entry with etx 7; waiting for id 3 and
        // then finding the tree empty shows both were posted and removed.
        socket.push().setValue(post("TTN__NOTIF", 1, 0));
        socket.push().setValue(post("TTN__MESSAGE", 3, 7));
        Await.until(() -> posted(3) != null);
        assertEquals("TTN__NOTIF", shadowOf(posted(1)).getContentTitle());
        assertTrue(tree("ttn/socket/13").isEmpty());

        // The notices entry opens the notices screen and starts nothing; the message entry then
        // opens the chat for id 3.
        main.onNewIntent(tapped(1));
        afterTap();
        assertEquals("Notification", main.getSupportActionBar().getTitle());
        assertNull(lastStarted());
        main.onNewIntent(tapped(3));
        afterTap();
        assertEquals(3, chatOf(lastStarted()));
    }

    @Test
    public void withMainGoneATapGoesThroughLoginToTheChatAndOtherEntriesStay() {
        // the app swiped away: MainActivity destroyed and no task left, the service running on
        signedIn();
        checkedIn();
        // setup then destroy leaves no MainActivity, and socketOf builds the service from a bare
        // intent instead of a started one.
        Robolectric.buildActivity(MainActivity.class, null).setup().destroy();
        DatabaseReference socket = socketOf(14, new Intent(app, ServiceRunOreo.class));
        socket.push().setValue(post("TTN__AUTRE", 2, 0));
        socket.push().setValue(post("TTN__MESSAGE", 3, 7));
        // TTN__AUTRE gets no notification, and its entry is the one left in the tree while the
        // message entry is consumed.
        Await.until(() -> posted(3) != null);
        assertNull(posted(2));
        assertEquals(1, tree("ttn/socket/14").size());

        // With MainActivity gone, the tap targets LoginActivity; building it from that intent
        // forwards to MainActivity, which main() then builds.
        assertEquals(LoginActivity.class.getName(), tapped(3).getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tapped(3)).setup().get();
        main = main(shadowOf(login).getNextStartedActivity());
        lastStarted();
        // the check-in answer has come: the tap's steps are planned
        Await.until(() -> !"TNTN".equals(main.getSupportActionBar().getTitle()));
        afterTap();
        assertEquals("Notification", main.getSupportActionBar().getTitle());
        assertEquals(3, chatOf(lastStarted()));
    }

    @Test
    public void aDestroyedServiceIsStartedAgainByItsAlarm() throws Exception {
        Robolectric.buildService(ServiceRunOreo.class).create().destroy();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the PendingIntent of the alarm the destroyed service scheduled; idling the looper
        // then delivers it, so the restart is recorded.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceRunOreo.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDestroyedServiceNoLongerTakesTheEntries() {
        PrefApp.setUser(app, new Gson().fromJson("{\"id\":15,\"nom\":\"Sami\"}", Users.class));
        // Both service classes are created and destroyed, ServiceRun after two start commands,
        // before the entry is pushed under ttn/socket/15.
        Robolectric.buildService(ServiceRun.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        Robolectric.buildService(ServiceRunOreo.class).create().destroy();
        FirebaseDatabase.getInstance().getReference("ttn/socket/15").push().setValue(post("TTN__NOTIF", 41, 1));
        // 100 ms of idling gives any listener still attached the chance to remove the entry; one
        // child left means none did.
        idle(100);
        assertEquals(1, tree("ttn/socket/15").size());
    }

    @Test
    public void aTapWithAChatOnTopReopensThatChat() throws Exception {
        main = main(null);
        // The assertion reads the existing chat, so it checks that this chat still shows this
        // notice's ICCID after the tap.
        ModelNotif notice = new ModelNotif(1700000000000L, "893210010000000101", "08123456", null, 3);
        notice.setId(5);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("params", notice)).setup();
        onTop(chat.get());

        NotificationPush.notify(app, "Message", "corps", NotificationPush.MESSAGE, 6, "", 0, 7);
        Intent tap = tapped(6);
        // As the system does: a singleTop activity on top gets the tap, any other is built anew from it.
        if (app.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
            chat.newIntent(tap);
        else
            Robolectric.buildActivity(ChatActivity.class, tap).setup();
        assertEquals("ICCID : 893210010000000101", ((TextView) chat.get().findViewById(R.id.chat_iccid)).getText().toString());
    }
}
