package com.zentatix.orange.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.CameraScanner;
import com.zentatix.orange.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VenteTest extends AppCase {
    private MainActivity main;

    // A photo through CameraScanner, as the camera would hand it back.
    private void photo(int button) throws Exception {
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = startedForResult(main, CameraScanner.class);
        File file = File.createTempFile("doc", ".jpg", main.getCacheDir());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("picture", file.getAbsolutePath()));
    }

    @Test
    public void validateStaysOffUntilTheFormIsComplete() throws Exception {
        main = main(null);
        final NavigationView nav = main.findViewById(R.id.nav_view);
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
