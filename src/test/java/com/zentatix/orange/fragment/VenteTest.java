package com.zentatix.orange.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zentatix.orange.Await;
import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.CameraScanner;
import com.zentatix.orange.activity.MainActivity;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.Users;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class VenteTest {
    private BackOffice server;
    private MainActivity main;

    @Before
    public void start() {
        server = BackOffice.start();
        System.setProperty("orange.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mft", false).commit();
        PrefApp.setUser(app, new Gson().fromJson("{\"id\":1,\"nom\":\"Sami\"}", Users.class));
        Map<String, Object> checkIn = new HashMap<>();
        checkIn.put("id_user", 1);
        checkIn.put("type", 0);
        checkIn.put("timestamp", new Date().getTime());
        final List<String> done = new ArrayList<>();
        new DBase(app).collection("TTN__POINTAGE").push(checkIn, new DBase.SetValueListener() {
            @Override
            public void onSucces(String response) {
                done.add(response);
            }

            @Override
            public void onFailed(String error) {
                done.add(error);
            }
        });
        Await.until(() -> !done.isEmpty());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("orange.server");
    }

    // A photo through CameraScanner, as the camera would hand it back.
    private void photo(int button) throws Exception {
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked;
        do {
            asked = shadowOf(main).getNextStartedActivityForResult();
        } while (asked.intent.getComponent() == null || !asked.intent.getComponent().getClassName().equals(CameraScanner.class.getName()));
        File file = File.createTempFile("doc", ".jpg", main.getCacheDir());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("picture", file.getAbsolutePath()));
    }

    @Test
    public void validateStaysOffUntilTheFormIsComplete() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final NavigationView nav = main.findViewById(R.id.nav_view);
        Await.until(() -> nav.getMenu().findItem(R.id.nav_wheel) != null);
        nav.getMenu().performIdentifierAction(R.id.nav_vente, 0);
        Await.until(() -> main.findViewById(R.id.check_sim_vente) != null && ((CheckBox) main.findViewById(R.id.check_sim_vente)).isChecked());
        assertEquals("Vente", main.getSupportActionBar().getTitle());

        ((EditText) main.findViewById(R.id.edit_iccd_vente)).setText("893210010000000001");
        Await.until(() -> ((CheckBox) main.findViewById(R.id.check_iccd_vente)).isChecked());
        ((EditText) main.findViewById(R.id.edit_cinx_vente)).setText("07123456");
        photo(R.id.btn_recto_vente);
        photo(R.id.btn_verso_vente);
        photo(R.id.img_contrat_vente);
        assertFalse(main.findViewById(R.id.btn_valid_vente).isEnabled());
        photo(R.id.img_facture_vente);
        assertTrue(main.findViewById(R.id.btn_valid_vente).isEnabled());
    }
}
