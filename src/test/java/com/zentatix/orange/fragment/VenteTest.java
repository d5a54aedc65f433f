/*
 * Robolectric tests of the screen titled "Vente", opened from the navigation drawer. open() sets
 * up the activity and drawer and waits for the screen to be ready. fill() types the form and takes
 * its photos, and it must run after open(). Each test then checks three things: the validate
 * button, the row the test server stored, and the history list shown on another drawer screen.
 * fill() takes the invoice photo last, so it can first assert that validate is still off while
 * only that photo is missing.
 */
package com.zentatix.orange.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VenteTest extends AppCase {
    /**
     * Set by open() and read by fill() and the tests; nav is used again later to switch to the
     * history screen.
     */
    private MainActivity main;
    private NavigationView nav;

    private void open() {
        main = main(null);
        nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_vente, 0);
        // The wait needs the SIM box both present and checked; calling isChecked() while
        // findViewById still returns null would throw.
        Await.until(() -> main.findViewById(R.id.check_sim_vente) != null && ((CheckBox) main.findViewById(R.id.check_sim_vente)).isChecked());
        assertEquals("Vente", main.getSupportActionBar().getTitle());
    }

    private void fill(String number) throws Exception {
        ((EditText) main.findViewById(R.id.edit_iccd_vente)).setText("893210010000000001");
        // The typed iccd must check its box and disable the offer spinner before the cinx field is
        // filled, so the test waits for both.
        Await.until(() -> ((CheckBox) main.findViewById(R.id.check_iccd_vente)).isChecked() && !main.findViewById(R.id.spinnerOffre_v).isEnabled());
        ((EditText) main.findViewById(R.id.edit_cinx_vente)).setText(number);
        photo(main, R.id.btn_recto_vente);
        photo(main, R.id.btn_verso_vente);
        photo(main, R.id.img_contrat_vente);
        // Three photos are taken and the invoice one is still missing, so validate must be off
        // here; the fourth photo is what turns it on.
        assertFalse(main.findViewById(R.id.btn_valid_vente).isEnabled());
        photo(main, R.id.img_facture_vente);
    }

    @Test
    public void validateStaysOffUntilTheFormIsComplete() throws Exception {
        open();
        fill("07123456");
        assertTrue(main.findViewById(R.id.btn_valid_vente).isEnabled());
    }

    @Test
    public void aCompleteSaleIsStoredWithItsPhotosAndTheHistoryShowsIt() throws Exception {
        open();
        fill("07123456");
        main.findViewById(R.id.check_auto_vente).performClick();
        main.findViewById(R.id.btn_valid_vente).performClick();
        // Only after this snackbar text does the test read the table, so the row is there to find.
        Await.until(() -> "Envoyer avec succés".equals(snack(main)));
        Map<String, Object> row = server.rows("select * from TTN__VENTE where cin = ?", "07123456").get(0);
        assertEquals("893210010000000001", row.get("iccd"));
        assertEquals("Hayya 10", row.get("offre"));
        assertEquals(1, row.get("auto"));
        assertEquals(3, row.get("etat"));
        // Each photo column must hold a path under /web/upload/, a numeric folder and a .jpg name;
        // for example /web/upload/42/x.jpg matches.
        for (String f : new String[]{"file_cin", "file_contrat", "file_facture"})
            assertTrue(f, row.get(f).toString().matches("/web/upload/\\d+/.+\\.jpg"));
        assertFalse(main.findViewById(R.id.btn_valid_vente).isEnabled());

        nav.getMenu().performIdentifierAction(R.id.nav_statistique, 0);
        // getChildAt(0) and its text view are read below, so the wait needs the recycler, at least
        // one child and the date view all present.
        Await.until(() -> main.findViewById(R.id.sous_recycler) != null && ((RecyclerView) main.findViewById(R.id.sous_recycler)).getChildCount() > 0
                && main.findViewById(R.id.txt_item_sous_date) != null);
        RecyclerView history = main.findViewById(R.id.sous_recycler);
        assertEquals("ICCD: 893210010000000001\nCIN: 07123456\nSIM: Préactivée\nType: Auto\nOffre: Hayya 10",
                ((TextView) history.getChildAt(0).findViewById(R.id.txt_item_sous_date)).getText().toString());
        assertEquals("En attente", ((TextView) history.getChildAt(0).findViewById(R.id.txt_item_sous_etat)).getText().toString());
    }

    @Test
    public void aPushTheServerRefusesIsToldAndKeepsTheForm() throws Exception {
        open();
        // This test differs from the successful one in three ways: the passqv click, the longer
        // cinx value and the auto box left unticked.
        main.findViewById(R.id.passqv).performClick();
        fill("P1234567890123456789012");
        main.findViewById(R.id.btn_valid_vente).performClick();
        Await.until(() -> "Erreur d'envoi".equals(snack(main)));
        // The query must return no row for user 1 after this date value, so a refused push leaves
        // nothing stored.
        assertTrue(server.rows("select id from TTN__VENTE where idUser = 1 and date > 1700001000000").isEmpty());
        // Validate stays on, so the same filled form can be sent again.
        assertTrue(main.findViewById(R.id.btn_valid_vente).isEnabled());
    }
}
