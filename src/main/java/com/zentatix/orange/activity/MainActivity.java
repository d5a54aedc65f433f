/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments inside one container,
 * plus dialogs that place phone recharges started from notifications. onCreate loads the saved
 * user through initView, subscribes to messaging topics, computes today's midnight and calls
 * data(), which runs two DBase queries. One query unlocks extra drawer items and sets dataSucces,
 * which gates onNavigationItemSelected; the other looks for today's attendance record and either
 * sends the user to CameraActivity or acts on the notification that launched the activity.
 * listFragment and listTag are parallel lists indexed by drawer item order, and the type field
 * carries both the notification payload and a pending recharge across the permission request.
 */
package com.zentatix.orange.activity;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.DBase.DataSnap;
import com.zentatix.orange.R;
import com.zentatix.orange.UIView.AppDialog;
import com.zentatix.orange.UIView.CodeRechargeDialog;
import com.zentatix.orange.UIView.MonDialog;
import com.zentatix.orange.UIView.PreSelectDialog;
import com.zentatix.orange.UIView.StateView;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.fragment.LuckyWheel;
import com.zentatix.orange.fragment.Notification;
import com.zentatix.orange.fragment.Portabilitie;
import com.zentatix.orange.fragment.RechargeFragment;
import com.zentatix.orange.fragment.Statistique;
import com.zentatix.orange.fragment.Vente;
import com.zentatix.orange.fragment.WelcomeFragment;
import com.zentatix.orange.helper.ServiceRun;
import com.zentatix.orange.helper.ServiceRunOreo;
import com.zentatix.orange.model.ModelMessage;
import com.zentatix.orange.model.Users;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

import sakout.mehdi.StateViews.StateViewsBuilder;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this activity is
     * alive; callers must check for null.
     */
    public static MainActivity statMainInst;
    public static Boolean paused = true;
    /**
     * Parallel to listTag: the fragment at index i is added to the manager under the tag at index
     * i, and drawer items use their menu order as this index.
     */
    List<Fragment> listFragment = new ArrayList<>();
    List<String> listTag = new ArrayList<>();
    /**
     * Hidden at the start of every drawer selection; in the shown code it is only ever assigned
     * the welcome fragment.
     */
    public Fragment fragmentShowen = new Fragment();
    TextView numNotif;
    StateView stateView;
    WelcomeFragment welcome;
    /**
     * Becomes true only after the group query succeeds; until then onNavigationItemSelected
     * ignores taps and just closes the drawer.
     */
    boolean dataSucces = false;
    String TAG = "mainactivity";
    AppDialog customDialog;
    private TextView profile;
    /**
     * Holds the "notif" extra from the launching intent, or a "tel¤amount" pair stored before a
     * CALL_PHONE request so onRequestPermissionsResult can split it back apart.
     */
    String type;
    /**
     * Defaults to -2 when the intent has no "id" extra, and -2 is checked to leave the extra out
     * when forwarding to CameraActivity.
     */
    int id;
    int actionCode;
    int fromx;
    Notification notification;
    Toolbar toolbar;
    Handler handler = new Handler();
    FragmentManager manager;
    FragmentTransaction transaction;
    NavigationView navigationView;
    /**
     * Start of today in local time, in milliseconds; data() uses it as the lower bound of a
     * one-day window.
     */
    long datex;
    DBase dBase;
    Users user;
    public AppDialog appDialog1;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference ref;
    AppDialog customDialog1;
    CodeRechargeDialog rechargeDialog;
    MonDialog customDialog2;
    Vente vente;
    public LuckyWheel luckyx;
    RelativeLayout relAction;
    Snackbar snackbar;
    AppDialog loadDialog;
    PreSelectDialog preselectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On the first run (the "mft" preference is absent and reads as true), the flag is saved
        // synchronously with commit and the launch activity is started with CLEAR_TOP and
        // NEW_TASK, while this instance still goes on to build itself.
        Log.e("ACTIVITY:::", "MAIN");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this );
        if (prefs.getBoolean("mft", true)) {
            prefs.edit().putBoolean("mft", false).commit();
            Intent restartApp = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            restartApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            restartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restartApp);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Published before initView so other components can reach this activity while it is being
        // set up.
        statMainInst = this;
        paused = false;
        // Must run before the topic subscription below, because it loads the user whose id forms
        // the per-user topic name.
        initView();
        FirebaseMessaging.getInstance().subscribeToTopic("ttn").addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });
        // Per-user topic: for a user with id 42 the topic is "ttn42"; logging out unsubscribes
        // from this one first and then from "ttn".
        FirebaseMessaging.getInstance().subscribeToTopic("ttn" + user.getId()).addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });

        // Fallback value if parsing fails: the current instant rather than midnight.
        datex = new Date().getTime();
        try {
            // Formatting today as dd/MM/yyyy and parsing it back drops the time of day, so 14:30
            // today becomes 00:00 today.
            datex = new SimpleDateFormat("dd/MM/yyyy").parse(new SimpleDateFormat("dd/MM/yyyy").format(new Date())).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        data();
    }

    private void data() {
        // First query: reads the user's group flags and decides which optional drawer items exist;
        // its success is what enables navigation.
        dBase.collection("TTN__ANIMATEUR").child("TTN__ANIMATEUR.id", user.getId())
                .join("TTN__GROUPE", "TTN__GROUPE.id = TTN__ANIMATEUR.id_groupe")
                .cols("TTN__GROUPE.firstcall,TTN__GROUPE.id_roues,TTN__GROUPE.selfi,TTN__GROUPE.seq")
                .setOnSingleValueListener(new DBase.OnValueEventListener() {
                    @Override
                    public void onDataChange(DataSnap dataSnap) {
                        // Any answer, even an empty one, clears the welcome error state and
                        // unlocks the drawer.
                        welcome.hideState();
                        dataSucces = true;
                        if (dataSnap != null) {
                            try {
                                // Only the first child row is read; if the row is missing a key,
                                // the JSONException skips the remaining setters and the user is
                                // not saved again.
                                user.setFirstcall(dataSnap.getChildren().get(0).getValue().getInt("firstcall"));
                                user.setSelfi(dataSnap.getChildren().get(0).getValue().getInt("selfi"));
                                user.setRoue(dataSnap.getChildren().get(0).getValue().getInt("id_roues"));
                                user.setStep(dataSnap.getChildren().get(0).getValue().getInt("seq"));
                                PrefApp.setUser(getApplicationContext(), user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        int wheelOrder = 5;
                        // The "Tester SIM" item gets order 3, but its id is handled before the
                        // fragment lookup in onNavigationItemSelected, so that order never indexes
                        // listFragment.
                        if (user.getFirstcall() == 1) {
                            navigationView.getMenu().
                                    add(R.id.groupdrawer, R.id.nav_fc, 3, "Tester SIM"
                                    ).setIcon(R.drawable.ic_first_call)
                                    .setActionView(new RelativeLayout(getApplicationContext()));
                            addBadge(R.id.nav_fc, "!");
                        }
                        // A wheel id greater than zero adds the wheel item at order 5, matching
                        // the index the wheel fragment receives just below.
                        if (user.getRoue() > 0) {
                            navigationView.getMenu().
                                    add(R.id.groupdrawer, R.id.nav_wheel, wheelOrder, "Roue de chance"
                                    ).setIcon(R.drawable.ic_fortunewheel)
                                    .setActionView(new RelativeLayout(getApplicationContext()));
                        }
                        // Runs whether or not the wheel item is shown; initView has already filled
                        // indices 0 to 4, so index 5 appends the wheel fragment and its tag at the
                        // end of both lists.
                        listFragment.add(wheelOrder, luckyx);
                        listTag.add(wheelOrder, "Roue de chance");
                    }

                    @Override
                    public void onCancel(String error) {
                        loadDialog.dismiss();
                        dataSucces = false;
                        // Shows the "errbtn" state defined in initStateView; its retry button
                        // calls data() again through the listener set in initView.
                        welcome.displayState("errbtn");
                    }
                });
        // Second query: looks for an attendance row of type 0 whose timestamp falls in [datex,
        // datex + one day), that is, today's check-in.
        dBase.collection("TTN__ANIMATEUR").child("TTN__ANIMATEUR.id", user.getId())
                .join("TTN__POINTAGE", "TTN__POINTAGE.id_user = TTN__ANIMATEUR.id and TTN__POINTAGE.type=0 and TTN__POINTAGE.timestamp>=" + datex + " and TTN__POINTAGE.timestamp<" + (datex + DateUtils.DAY_IN_MILLIS)).cols("TTN__POINTAGE.timestamp").setOnSingleValueListener(new DBase.OnValueEventListener() {
            @Override
            public void onDataChange(DataSnap dataSnap) {
                if (dataSnap != null) {
                    try {
                        // The result decides the route: an empty result, an unreadable row or a
                        // timestamp before today sends the user to CameraActivity; otherwise the
                        // launching notification is handled here.
                        if (dataSnap.getChildren().get(0).getValue().getLong("timestamp") < datex) {
                            Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
                            if (type != null)
                                intent.putExtra("notif", type);
                            // The notification payload and id are forwarded so CameraActivity can
                            // pass them on; -2 means no id was supplied.
                            if (id != -2) {
                                intent.putExtra("id", id);
                            }
                            startActivity(intent);
                            // Finishing removes the main screen so the user must go through
                            // CameraActivity first.
                            finish();
                        } else {
                            Log.e("FFFFFFFFFKKKK", type + "  %  " + id + "  %  " + String.valueOf(actionCode) + "  %  " + fromx);
                            if (type != null) {
                                // Notification route: fromx 1, action code 7, or action code 1
                                // whose payload does not split into exactly two "¤" fields opens
                                // the notification tab; for example, code 1 with "22123456" alone
                                // lands here.
                                if ((fromx == 1 || (actionCode == 7) || (actionCode == 1 && type.split("¤").length != 2))) {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Simulates choosing the drawer item, which goes
                                            // through onNavigationItemSelected and so also reloads
                                            // notifications and clears the badge.
                                            navigationView.getMenu().performIdentifierAction(R.id.nav_notification, 0);
                                        }
                                    }, 500);

                                    // Runs 500 ms after the tab switch so the notification
                                    // fragment is already shown before a chat is started on it.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Looks up the notification position by tag rather
                                            // than by a fixed index, because the optional items
                                            // added above may shift menu positions.
                                            navigationView.getMenu().getItem(listTag.indexOf("Notification")).setCheckable(true);
                                            if (actionCode == 7) {
                                                notification.startChat(id);
                                            }
                                        }
                                    }, 1000);
                                    // Sets the title at once, without waiting for the delayed
                                    // selection to run.
                                    getSupportActionBar().setTitle(navigationView.getMenu().getItem(listTag.indexOf("Notification")).getTitle());
                                } else if (fromx == 3) {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (actionCode == 1) {
                                                if (type.split("¤").length == 2) {
                                                    if (!type.split("¤")[1].equals("9999")) {
                                                        confirmRecharge(type.split("¤")[0], type.split("¤")[1]);
                                                    } else {
                                                        askRecharge(type.split("¤")[0]);
                                                    }
                                                }
                                            }
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
                        if (type != null)
                            intent.putExtra("notif", type);
                        if (id != -2) {
                            intent.putExtra("id", id);
                        }
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
                    if (type != null)
                        intent.putExtra("notif", type);
                    if (id != -2) {
                        intent.putExtra("id", id);
                    }
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onCancel(String error) {

            }
        });
    }

    /**
     * Shows a confirmation dialog; on OK the recharge is dialled, or the CALL_PHONE permission is
     * requested, or, when no recharge code has been saved yet, the code-entry dialog opens
     * instead.
     */
    public void confirmRecharge(final String tel, final String mnt) {
        customDialog1.setMessage("Recharge de " + mnt + " DT à " +
                tel).setImageResource(R.drawable.ic_alert)
                .setOnPositiveClickLietener(new AppDialog.OnPositiveClickLietener() {
                    @Override
                    public void onClick(View view) {
                        if (!PrefApp.getCoderecharge(getApplication()).isEmpty()) {
                            if (ContextCompat.checkSelfPermission(getApplication(),
                                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                callRecharge(tel, mnt);
                            } else {
                                // Stashes the pair in type, e.g. tel "22123456" and amount "5"
                                // become "22123456¤5", which onRequestPermissionsResult splits
                                // once the permission is granted.
                                type = tel + "¤" + mnt;
                                // 2822 is the request code that onRequestPermissionsResult
                                // recognises as a recharge; any other code is forwarded to the
                                // fragment.
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 2822);
                            }
                        } else {
                            rechargeDialog.show();
                        }
                    }
                });
        customDialog1.show();
    }

    /**
     * Same flow as confirmRecharge, except the amount comes from the MonDialog input instead of
     * the notification.
     */
    public void askRecharge(final String tel) {
        customDialog2.setMessage("Recharge de ? DT à " +
                tel).setOnValidOkClickListner(new MonDialog.OnValidyOkListner() {
            @Override
            public void onClick(View view, String mnt) {
                if (!PrefApp.getCoderecharge(getApplication()).isEmpty()) {
                    if (ContextCompat.checkSelfPermission(getApplication(),
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        callRecharge(tel, mnt);
                    } else {
                        type = tel + "¤" + mnt;
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 2822);
                    }
                } else {
                    rechargeDialog.show();
                }
            }
        });
        customDialog2.show();
    }

    private void initView() {
        profile = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.profile);
        // Without extras, fromx defaults to 0, the action code to 3 and id to -2, which select
        // none of the special routes in data().
        type = getIntent().getStringExtra("notif");
        id = getIntent().getIntExtra("id", -2);
        fromx = getIntent().getIntExtra("fromx", 0);
        actionCode = getIntent().getIntExtra("etx", 3);
        loadDialog = new AppDialog(this).setMessage("Loading ..").setImageResource(R.drawable.ic_disk_load);
        // Only tells the user to test the SIM; its button just closes the dialog.
        customDialog = new AppDialog(this).setMessage("Tester s'il vous plaît la carte SIM").setImageResource(R.drawable.ic_alert).setOnPositiveClickLietener(new AppDialog.OnPositiveClickLietener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
        customDialog1 = new AppDialog(this);
        customDialog2 = new MonDialog(this);
        manager = getSupportFragmentManager();
        // The transaction field is replaced after each commit below, because a committed
        // FragmentTransaction cannot be reused.
        transaction = manager.beginTransaction();
        rechargeDialog = new CodeRechargeDialog(this);
        preselectDialog = new PreSelectDialog(this);
        // Pre-selection answer: writes a chat message under "ttn/tchat/<id>" using the
        // notification id, labelled with the "(pre-select)" prefix.
        preselectDialog.setOnValidOkClickListner(new PreSelectDialog.OnValidxOkListner() {
            @Override
            public void onClick(View view, String message) {
                firebaseDatabase = FirebaseDatabase.getInstance();
                ref = firebaseDatabase.getReference("ttn/tchat/" + id);
                ModelMessage modelMessage = new ModelMessage();
                modelMessage.setDate(new Date().getTime());
                modelMessage.setIduser(user.getId());
                // An empty answer is sent as a cancellation and does not open the waiting dialog;
                // "Autre" and any other answer are sent with the prefix.
                if (message.equals("")) {
                    modelMessage.setMessage("(pre-select) J'annule");
                } else if (message.equals("Autre")) {
                    modelMessage.setMessage("(pre-select) Autre");
                } else modelMessage.setMessage("(pre-select) " + message);
                modelMessage.setNom(user.getNom());
                // Write errors are ignored; the completion listener does nothing.
                ref.push().setValue(modelMessage, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                    }
                });
                // Opens the non-cancelable "waiting for validation" dialog; this method never
                // dismisses it.
                if (!message.equals("")) {
                    appDialog1.show();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appDialog1.setIndeterminateProgress(true);
                        }
                    });
                }
            }
        });
        preselectDialog.setCancelable(false);
        dBase = new DBase(getApplicationContext());
        initStateView();
        // With no saved user, an empty Users object is used, so no greeting is shown and no
        // background service is started.
        user = PrefApp.getUser(getApplicationContext());
        if (user == null) {
            user = new Users();
        } else {
            profile.setText("Hi " + user.getNom() + " !");
            // From Android O a background start is not allowed, so the foreground variant is
            // started there; either service is started only if it is not already running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!isMyServiceRunning(ServiceRunOreo.class))
                    startForegroundService(new Intent(getApplicationContext(), ServiceRunOreo.class));
            } else if (!isMyServiceRunning(ServiceRun.class))
                startService(new Intent(getApplicationContext(), ServiceRun.class));
        }
        // Opens the system accessibility settings whenever no enabled accessibility service
        // belongs to this package.
        onForwardToAccessibility(getApplicationContext());
        startService(new Intent(getApplicationContext(), UssdService.class));
        //display slidenavpar
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Blue is the default colour until a drawer item picks another.
        changeTheme(R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak);
        getSupportActionBar().setTitle("TNTN");
        welcome = new WelcomeFragment();
        fragmentShowen = welcome;
        // The welcome fragment shows the loading and error states of data() and is hidden at the
        // first drawer selection.
        transaction.add(R.id.contener, welcome, "welcometag");
        transaction.show(welcome);
        transaction.commit();
        transaction = manager.beginTransaction();
        appDialog1 = new AppDialog(this).setMessage("waiting for validation ...").isProgress(true);
        appDialog1.setCancelable(false);
        notification = new Notification(this);
        vente = new Vente(this);
        luckyx = new LuckyWheel();
        // Insertion order fixes the drawer indices: Vente 0, Portabilitie 1, Statistique 2,
        // Notification 3, RechargeFragment 4; listTag below must keep the same order.
        listFragment.add(vente);
        listFragment.add(new Portabilitie());
        listFragment.add(new Statistique());
        listFragment.add(notification);
        listFragment.add(new RechargeFragment());
        listTag.add("Vente");
        listTag.add("Portabilitie");
        listTag.add("Statistique");
        listTag.add("Notification");
        listTag.add("RechargeFragment");
        // The notification fragment is added and then hidden at once, so it exists under its tag
        // before the user opens it and the drawer loop can hide or show it without adding it
        // again.
        transaction.add(R.id.contener, listFragment.get(3), listTag.get(3));
        transaction.show(listFragment.get(3));
        transaction.commit();
        transaction = manager.beginTransaction();
        transaction.hide(listFragment.get(3));
        transaction.commit();
        transaction = manager.beginTransaction();
        // Lets the error state's retry button run both queries again.
        welcome.setOnretryClickListener(new WelcomeFragment.OnRetryClickListener() {
            @Override
            public void onClick() {
                data();
            }
        });

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back goes to the home screen instead of finishing, so the activity and its fragments
            // stay alive.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Until the group query has succeeded, taps only close the drawer and returning false
        // leaves the item unselected.
        if (dataSucces) {
            // This local id hides the field id that holds the notification id.
            int id = item.getItemId();
            // The menu order doubles as the index into listFragment and listTag, so drawer items
            // must be ordered to match those lists.
            int order = item.getOrder();
            transaction = manager.beginTransaction();
            getSupportActionBar().setTitle(item.getTitle());
            // The welcome fragment is hidden in every case, including the dialog-only items below.
            transaction.hide(fragmentShowen);
            if (id == R.id.nav_code_recharge) {
                changeTheme(R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak);
                rechargeDialog.show();
            } else if (id == R.id.nav_fc) {
                customDialog.show();
            } else if (id == R.id.nav_deconnecter) {
                changeTheme(R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak);
                loadDialog.show();
                // Logout unsubscribes from the per-user topic and then from "ttn"; only after both
                // finish are the saved user deleted and the login screen opened.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("ttn" + user.getId()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("ttn").addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                loadDialog.dismiss();
                                PrefApp.deletUser(getApplicationContext());
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                });
            } else if (id == R.id.nav_finjour) {
                Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
                // The "fin" extra tells CameraActivity this is the end-of-day run; this activity
                // finishes.
                intent.putExtra("fin", 1);
                startActivity(intent);
                finish();
            } else {
                // Fragments are added on first use only; later selections just show or hide them,
                // which keeps each fragment's state.
                if (getSupportFragmentManager().findFragmentByTag(listTag.get(order)) == null) {
                    transaction.add(R.id.contener, listFragment.get(order), listTag.get(order));
                }
                // Shows the chosen index and hides every other fragment already in the manager;
                // e.g. selecting Statistique shows index 2 and hides Vente, Notification and any
                // other added one.
                for (int i = 0; i < listFragment.size(); i++) {
                    if (i == order) {
                        transaction.show(listFragment.get(i));
                    } else {
                        if (getSupportFragmentManager().findFragmentByTag(listTag.get(i)) != null) {
                            transaction.hide(listFragment.get(i));
                        }
                    }
                }
            }
            // Always committed, even for the dialog items, so the welcome fragment is hidden in
            // those cases too.
            transaction.commit();
            if (id == R.id.nav_vente) {
                changeTheme(R.color.colorPrimary, R.color.colorPrimaryDark);
            } else if (id == R.id.nav_portabilite) {
                changeTheme(R.color.colorPrimaryRed, R.color.colorPrimaryRedDrak);
            } else if (id == R.id.nav_statistique) {
                changeTheme(R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak);
            } else if (id == R.id.nav_fc) {

            } else if (id == R.id.nav_notification) {
                changeTheme(R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak);
                // Opening notifications reloads their data and clears the badge shown on the
                // drawer item.
                notification.getData();
                removeBadge();
            } else if (id == R.id.nav_recharge) {
                changeTheme(R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak);

            } else if (id == R.id.nav_code_recharge) {
                changeTheme(R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak);
            } else if (id == R.id.nav_wheel) {
                changeTheme(R.color.pink, R.color.pinkdark);
            } else if (id == R.id.nav_deconnecter) {
                changeTheme(R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak);
            }
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            return false;
        }
    }

    /**
     * c1 colours the action bar and c2 the status bar; setStatusBarColor needs the
     * draw-system-bar-backgrounds flag to take effect.
     */
    public void changeTheme(int c1, int c2) {
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(getResources().getColor(c1)));
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(c2));
    }

    public void addBadgeNotif(String value) {
        addBadge(R.id.nav_notification, value);
    }

    /**
     * The item must carry a RelativeLayout as its action view, as data() sets for the items it
     * adds; each call adds another 20 dp circle with the value, centred vertically.
     */
    private void addBadge(int id, String value) {
        RelativeLayout relativeLayout = (RelativeLayout) MenuItemCompat.getActionView(
                navigationView.getMenu().findItem(id));
        numNotif = new TextView(getApplicationContext());
        numNotif.setGravity(Gravity.CENTER);
        numNotif.setTypeface(null, Typeface.BOLD);
        numNotif.setBackgroundResource(R.drawable.shape_circle_white);
        // 20 dp on a 480 dpi screen is 20 × 3 = 60 px per side.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) dp2px(getApplicationContext(), 20), (int) dp2px(getApplicationContext(), 20));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        numNotif.setTextColor(getResources().getColor(R.color.red));
        numNotif.setText(value);
        numNotif.setTextSize(dp2px(getApplicationContext(), 4));
        relativeLayout.addView(numNotif, lp);
    }

    public void removeBadge() {
        // Removes every view in the notification item's action view, so all badges added through
        // addBadgeNotif go at once.
        RelativeLayout relativeLayout = (RelativeLayout) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_notification));
        relativeLayout.removeAllViews();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the service's full class name among the running services the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        statMainInst = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the "notif" extra is read unconditionally; with no payload the rest of the intent
        // is ignored.
        type = intent.getStringExtra("notif");
        if (type != null) {
            fromx = intent.getIntExtra("fromx", 0);
            id = intent.getIntExtra("id", -2);
            actionCode = intent.getIntExtra("etx", 3);
            // Action codes 1 and 4 force the recharge route, e.g. etx 1 with "22123456¤5" leads
            // straight to confirmRecharge("22123456", "5") without the attendance check done in
            // data().
            if (actionCode == 1 || actionCode == 4) {
                fromx = 3;
            }
            Log.e("FKKKK", type + "  %  " + id + "  %  " + String.valueOf(actionCode) + "  %  " + fromx);
            if (fromx == 3 && actionCode == 1 && type.split("¤").length == 2) {
                if (actionCode == 1 && type.split("¤").length == 2) {
                    if (!type.split("¤")[1].equals("9999")) {
                        confirmRecharge(type.split("¤")[0], type.split("¤")[1]);
                    } else {
                        askRecharge(type.split("¤")[0]);
                    }
                }
            } else {
                // With fromx forced to 3, code 1 without two fields still reaches the notification
                // branch here, and code 4 falls through to the pre-selection dialog.
                if (fromx == 1 || (actionCode == 7) || (actionCode == 1 && type.split("¤").length != 2)) {
                    user.getFirstcall();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigationView.getMenu().performIdentifierAction(R.id.nav_notification, 0);
                        }
                    }, 500);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the fixed position 3 for the notification item, unlike the tag
                            // lookup in data().
                            navigationView.getMenu().getItem(3).setCheckable(true);
                            if (actionCode == 7) {
                                notification.startChat(id);
                            }

                        }
                    }, 1000);
                } else if (actionCode == 4) {
                    preselectDialog.show();
                }
            }
        }
    }

    private void callRecharge(String tel, String mnt) {
        // Builds a dial string from the phone number, the amount and the recharge code saved in
        // preferences, and places it as a tel: call.
        String code = "*132*" + tel + "*" + mnt + "*" + PrefApp.getCoderecharge(getApplication()) + "#";
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", code, null));
        // If no activity can handle the call, nothing is dialled, nothing is saved and the
        // confirmation dialog stays open.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            saveRecharge(tel, mnt);
            customDialog1.dismiss();
        }
    }

    public void saveRecharge(String tel, String mnt) {
        long dx = new Date().getTime();
        // Records the recharge with the current time, phone number, amount and user id; the 50000
        // argument goes to DBase, and the result is only logged.
        dBase.webServer("https://erp.company.example/web/?api=saveRechage&date=" + dx + "&tel=" + tel + "&mon=" + mnt + "&iduser=" + user.getId(), 50000, new DBase.ResponseListner() {
            @Override
            public void onCompliteListener(String response) {
                Log.e("saveRecharge", "ok");
            }

            @Override
            public void onErrorListener(String error) {
                Log.e("saveRecharge", "fail");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the fragment that findFragmentById returns for the container.
        getSupportFragmentManager().findFragmentById(R.id.contener).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 2822) {
            // A denied or cancelled request does nothing; on a grant the recharge stashed in type
            // is dialled after 500 ms.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callRecharge(type.split("¤")[0], type.split("¤")[1]);
                    }
                }, 500);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Other requests are passed to the fragment in the container, which must exist at that
            // point.
            getSupportFragmentManager().findFragmentById(R.id.contener).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Defines the named states used by the state views: "errbtn" has a retry button, "error" and
     * "search" have none.
     */
    void initStateView() {
        StateViewsBuilder.init(this)
                .addState("errbtn",
                        "Pas de Connection",
                        "Erreur de recupération de données .",
                        AppCompatResources.getDrawable(this, R.drawable.ic_nointernet2),
                        "Réssayer", null)
                .addState("error",
                        "Pas de Connection",
                        "Erreur de recupération de données .",
                        AppCompatResources.getDrawable(this, R.drawable.ic_nointernet2), null)
                .addState("search", "Aucune Résultat", "Malheureusement, je n'ai trouvé aucun résultat .", AppCompatResources.getDrawable(this, R.drawable.ic_noresult), null)
                .setButtonBackgroundColor(Color.parseColor("#317DED"))
                .setButtonTextColor(Color.parseColor("#FFFFFF"))
                .setIconSize(this.getResources().getDimensionPixelSize(R.dimen.state_views_icon_size));
    }

    public static void hideSoftKeyboard(Activity activity) {
    }

    /**
     * densityDpi / 160 gives the scale factor, so 20 dp on a 320 dpi screen is 40 px.
     */
    public static float dp2px(Context context, float value) {
        float scale = context.getResources().getDisplayMetrics().
                densityDpi / 160F;
        return value * scale;
    }

    /**
     * Inverse of dp2px: 40 px at 320 dpi gives 20 dp.
     */
    public static float px2db(Context context, float value) {
        float scale = context.getResources().getDisplayMetrics().
                densityDpi / 160F;
        return value / scale;
    }

    public void copiex(String str) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies plain text under the label "text", replacing the current clipboard content.
        ClipData clip = ClipData.newPlainText("text", str);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The tag must be in listTag, or indexOf returns -1 and get throws an
     * IndexOutOfBoundsException; other fragments are not hidden here.
     */
    public void showFragment(String tag, boolean portabilityMode) {
        getSupportActionBar().setTitle(tag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            transaction.add(R.id.contener, listFragment.get(listTag.indexOf(tag)), tag);
        }
        transaction.show(listFragment.get(listTag.indexOf(tag)));
        transaction.commit();

        // Only ever sets the wheel's flag to true; passing false leaves the previous value in
        // place.
        if (portabilityMode) {
            luckyx.portabilityMode = true;
        }
    }

    public void onForwardToAccessibility(Context context) {
        boolean serviceEnabled = isAccessibilityEnabled(context, context.getPackageName());
        if (!serviceEnabled) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK is needed because the given context may be the application context, which
            // cannot start an activity without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }

    /**
     * A service counts as enabled when its id contains the given package name; a null id returns
     * false.
     */
    public static boolean isAccessibilityEnabled(Context context, final String id) {
        if (id == null) {
            return false;
        }
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> services = am.getEnabledAccessibilityServiceList(
                        AccessibilityEvent.TYPES_ALL_MASK);
        for (AccessibilityServiceInfo service : services) {
            if (service.getId().contains(id))
                return true;
        }
        return false;
    }

    /**
     * Adds the fragment first when it is absent, so the tag is registered with the manager even if
     * it has never been shown; the tag must be in listTag.
     */
    public void hideFragment(String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            transaction.add(R.id.contener, listFragment.get(listTag.indexOf(tag)), tag);
        }
        transaction.hide(listFragment.get(listTag.indexOf(tag)));
        transaction.commit();
    }


}
