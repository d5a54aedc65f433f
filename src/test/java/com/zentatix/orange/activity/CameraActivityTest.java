/*
 * Tests the daily check-in photo: a signed-in agent's MainActivity finishes and starts
 * CameraActivity, whose photo is uploaded and recorded in TTN__POINTAGE as type 0, after which
 * MainActivity opens normally. The end-of-day item then starts the camera again and records type
 * 1. shoot plays the camera app's part, and today reads the rows the server stored for user 1
 * since local midnight. A failed upload must leave the camera screen open and usable with nothing
 * recorded.
 */
package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest extends AppCase {

    // The camera app writes the photo where CameraActivity asked.
    private static CameraActivity shoot(Intent intent) throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        camera.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // The bytes begin with the JPEG start marker 0xFF 0xD8 and are written to the cache file
        // the capture was asked to fill, before the result comes back.
        try (FileOutputStream out = new FileOutputStream(new File(camera.getCacheDir(), "pointage.jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        shadowOf(camera).receiveResult(asked.intent, Activity.RESULT_OK, null);
        return camera;
    }

    private List<Map<String, Object>> today(int type) throws Exception {
        // Start of today in the device's time zone, in epoch milliseconds, so only rows from today
        // count.
        long day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return server.rows("select photo from TTN__POINTAGE where id_user = ? and type = ? and timestamp >= ?", 1, type, day);
    }

    @Test
    public void theDaysPhotoIsRecordedThenMainOpensAndFinDeJourneeRecordsTheEnd() throws Exception {
        signedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no photo yet today, MainActivity closes itself and starts the camera.
        Await.until(main::isFinishing);
        CameraActivity camera = shoot(started(main, CameraActivity.class));
        Await.until(camera::isFinishing);
        assertEquals(1, today(0).size());
        // The stored photo path carries a numeric folder and the file name pointage.jpg.
        assertTrue(today(0).get(0).get("photo").toString().matches("/web/upload/\\d+/pointage.jpg"));

        main = Robolectric.buildActivity(MainActivity.class, started(camera, MainActivity.class)).setup().get();
        final NavigationView nav = main.findViewById(R.id.nav_view);
        Await.until(() -> nav.getMenu().findItem(R.id.nav_wheel) != null);
        assertFalse(main.isFinishing());
        nav.getMenu().performIdentifierAction(R.id.nav_finjour, 0);
        // The end-of-day item closes MainActivity at once and opens the camera again.
        assertTrue(main.isFinishing());
        camera = shoot(started(main, CameraActivity.class));
        assertEquals("Envoi en cours ...", ((TextView) camera.findViewById(R.id.txt_camera)).getText().toString());
        Await.until(camera::isFinishing);
        assertEquals(1, today(1).size());
        // After the end-of-day upload, the camera must not send the agent back to MainActivity.
        for (Intent next; (next = shadowOf(camera).getNextStartedActivity()) != null; )
            assertFalse(next.filterEquals(new Intent(app, MainActivity.class)));
    }

    @Test
    public void aFailedUploadIsToldAndThePhotoCanBeTakenAgain() throws Exception {
        signedIn();
        // The app is pointed at a loopback port with nothing listening, so the upload fails.
        System.setProperty("orange.server", "http://127.0.0.1:1");
        CameraActivity camera = shoot(new Intent(app, CameraActivity.class));
        TextView text = camera.findViewById(R.id.txt_camera);
        Await.until(() -> text.getText().toString().equals("Erreur d'upload"));
        assertTrue(camera.findViewById(R.id.btn_camera).isEnabled());
        assertFalse(camera.isFinishing());
        assertTrue(today(0).isEmpty());
    }
}
