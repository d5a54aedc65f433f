// The start: the host's part of a run. Starts the back-office stand-in on loopback with its seed,
// points the app's setting at it, launches LoginActivity under Robolectric, signs in as the seeded
// agent, takes the day's check-in photo as the device's camera would, and prints what each screen
// shows (the last one also saved as a PNG where native graphics can draw it).
package com.zentatix.orange.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backoffice.BackOffice;

public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void run() throws Exception {
            BackOffice server = BackOffice.start();
            System.setProperty("orange.server", server.url());
            try {
                LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
                show("Connexion", login);
                ((EditText) login.findViewById(R.id.edit_login)).setText("sami");
                ((EditText) login.findViewById(R.id.edit_password)).setText("orange2024");
                login.findViewById(R.id.btn_login).performClick();
                Await.until(login::isFinishing);

                Activity main = next(login);
                Await.until(main::isFinishing);
                Activity camera = next(main);
                show("Pointage", camera);
                camera.findViewById(R.id.btn_camera).performClick();
                Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
                Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.rgb(255, 121, 0));
                try (OutputStream out = new FileOutputStream(new File(camera.getCacheDir(), output.getLastPathSegment()))) {
                    picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, new Intent());
                Await.until(camera::isFinishing);

                main = next(camera);
                final Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
                Await.until(() -> menu.findItem(R.id.nav_wheel) != null);
                show("Écran principal", main);
                System.out.println("Titre : " + ((AppCompatActivity) main).getSupportActionBar().getTitle());
                StringBuilder items = new StringBuilder("Menu :");
                for (int i = 0; i < menu.size(); i++) {
                    items.append(" [").append(menu.getItem(i).getTitle()).append(']');
                }
                System.out.println(items);
                save(main, "target/start.png");
            } finally {
                server.stop();
            }
        }

        private static Activity next(Activity from) throws ClassNotFoundException {
            Intent intent = shadowOf(from).getNextStartedActivity();
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }

        private static void show(String screen, Activity activity) {
            System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")");
            texts(activity.getWindow().getDecorView());
        }

        private static void texts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
                if (shown != null && shown.length() > 0) System.out.println("  " + shown);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
            }
        }

        private static void save(Activity activity, String file) {
            View root = activity.getWindow().getDecorView();
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("Capture : " + file);
            } catch (Throwable e) {
                System.out.println("Capture impossible : " + e);
            }
        }
    }
}
