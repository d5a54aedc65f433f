package com.zentatix.orange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.activity.CameraScanner;
import com.zentatix.orange.activity.MainActivity;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.Users;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backoffice.BackOffice;

/** The back-office stand-in started for each test, the setting pointed at it, and the seeded agent's ways in. */
public abstract class AppCase {
    protected BackOffice server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps the roots it read (the cache dir) in a static map; each test has its own data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The setting is set after start() because the port is only known once the server is
        // listening.
        server = BackOffice.start();
        System.setProperty("orange.server", server.url());
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mft", false).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the setting keeps a later test from reaching this stopped server's port.
        System.clearProperty("orange.server");
    }

    /** The seeded agent (sami, id 1) as LoginActivity stores it. */
    protected void signedIn() {
        // Only id and nom are given. The group settings stay 0 until MainActivity loads them from
        // the server.
        PrefApp.setUser(app, new Gson().fromJson("{\"id\":1,\"nom\":\"Sami\"}", Users.class));
    }

    /** Today's check-in of the seeded agent, as CameraActivity records it. */
    protected void checkedIn() {
        Map<String, Object> checkIn = new HashMap<>();
        checkIn.put("id_user", 1);
        checkIn.put("type", 0);
        // The current time places the check-in inside the today range the app queries, from
        // midnight to midnight plus 86400000 ms.
        checkIn.put("timestamp", new Date().getTime());
        push("TTN__POINTAGE", checkIn);
    }

    /** Points the setting at a closed loopback port (down), or back at the server. */
    protected void serverDown(boolean down) {
        // Loopback port 1 is normally closed, so requests fail at once with a refused connection
        // instead of waiting for a timeout.
        System.setProperty("orange.server", down ? "http://127.0.0.1:1" : server.url());
    }

    /** A row stored on the server through DBase, as the app pushes it. */
    protected void push(String table, Map<String, Object> row) {
        final List<String> done = new ArrayList<>();
        new DBase(app).collection(table).push(row, new DBase.SetValueListener() {
            @Override
            public void onSucces(String response) {
                done.add(response);
            }

            @Override
            public void onFailed(String error) {
                done.add(error);
            }
        });
        // Either callback ends the wait, so the row may not be stored if the push failed.
        Await.until(() -> !done.isEmpty());
    }

    /** MainActivity of the signed-in, checked-in agent, once its group's items are in the drawer. */
    protected MainActivity main(Intent intent) {
        signedIn();
        checkedIn();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final NavigationView nav = main.findViewById(R.id.nav_view);
        // setup() returns before the group query answers, and the wheel item appears only after it
        // does.
        Await.until(() -> nav.getMenu().findItem(R.id.nav_wheel) != null);
        return main;
    }

    /** The next activity that the given one started, of the given class. */
    protected static Intent started(Activity activity, Class<?> target) {
        Intent next;
        // This skips activities of other classes. If none of the target class was started, next
        // becomes null and the loop throws a NullPointerException.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(target.getName()));
        return next;
    }

    /** A document photo through CameraScanner, as the camera hands it back to the form on the given button. */
    protected static void photo(Activity main, int button) throws Exception {
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = startedForResult(main, CameraScanner.class);
        File file = File.createTempFile("doc", ".jpg", main.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small, real JPEG is written so that anything decoding the file gets valid image
            // data.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("picture", file.getAbsolutePath()));
    }

    /** The text of the snackbar shown, or null. */
    protected static String snack(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // This is null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    /** The next activity that the given one started for a result, of the given class. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> target) {
        ShadowActivity.IntentForResult asked;
        do {
            // Like started(), this throws NullPointerException once the queue is empty without a
            // match.
            asked = shadowOf(activity).getNextStartedActivityForResult();
        } while (asked.intent.getComponent() == null || !asked.intent.getComponent().getClassName().equals(target.getName()));
        return asked;
    }

    /** A loopback server that answers any request with the text, after the delay; the setting points at it. */
    public static HttpServer replying(String text, long delayMs) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            try {
                // The delay keeps the request pending that long. An interrupt cuts it short, but
                // the reply is still sent.
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count: "é" counts as 2.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        // The caller must stop the returned server. The setting is cleared by stopServer.
        System.setProperty("orange.server", "http://127.0.0.1:" + other.getAddress().getPort());
        return other;
    }

    /** Answers the system's permission dialog that the activity opened last. */
    protected void answerPermission(Activity activity, String permission, int answer) {
        ShadowActivity.IntentForResult asked;
        do asked = shadowOf(activity).getNextStartedActivityForResult();
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction()));
        // The permission is granted before the result is delivered, so a check inside the result
        // callback already sees it.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
    }
}
