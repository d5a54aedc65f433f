/*
 * Exercises the number-porting form reached from the navigation menu. Typing an ICCID makes the
 * server fix the SIM type and offer spinners, the CIN field checks its format, and six photo
 * buttons attach images. The send button uploads the files and stores a row, which the test reads
 * back from the server tables. The tests also cover a blacklisted CIN, a failed upload and the
 * pull-to-refresh reset. open() must run first, because it sets the shared main, iccid, cin and
 * valid fields that the other helpers use.
 */
package com.zentatix.orange.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PortabilitieTest extends AppCase {
    private MainActivity main;
    private EditText iccid;
    private EditText cin;
    private View valid;

    private void open() {
        main = main(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_portabilite, 0);
        // The box may not exist until the fragment is shown, hence the null check; the SIM box
        // being ticked marks the form as ready.
        Await.until(() -> main.findViewById(R.id.check_sim_portab) != null && checked(R.id.check_sim_portab));
        iccid = main.findViewById(R.id.edit_iccd_portab);
        cin = main.findViewById(R.id.edit_cinx_portab);
        valid = main.findViewById(R.id.btn_valid_envoy);
    }

    private boolean checked(int box) {
        return ((CheckBox) main.findViewById(box)).isChecked();
    }

    private Spinner spinner(int id) {
        return main.findViewById(id);
    }

    private void fill(String number) throws Exception {
        iccid.setText("893210010000000001");
        // This ICCID is known to the server; waiting for its box and the locked offer ensures the
        // lookup has finished before the rest is filled.
        Await.until(() -> checked(R.id.check_iccd_portab) && !spinner(R.id.spinnerOffre_p).isEnabled());
        cin.setText(number);
        // Six buttons each get a photo, while the stored row has five file columns and five new
        // file rows are counted.
        for (int b : new int[]{R.id.btn_recto_portab, R.id.vtn_verso_portab, R.id.img_contrat, R.id.img_rio, R.id.img_numtel, R.id.img_mondat})
            photo(main, b);
    }

    private int snackColour() {
        View text = main.findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar text's grandparent is the layout whose ColorDrawable background carries the
        // colour the tests compare.
        return ((ColorDrawable) ((View) text.getParent().getParent()).getBackground()).getColor();
    }

    @Test
    public void aKnownIccidFixesTheSimTypeAndOffer() throws Exception {
        open();
        iccid.setText("893210010000000002");
        // For this ICCID the server's values select SIM position 1 and offer Forfait 20, and the
        // SIM spinner is then locked.
        Await.until(() -> checked(R.id.check_iccd_portab) && spinner(R.id.spinnerSim_p).getSelectedItemPosition() == 1);
        assertFalse(spinner(R.id.spinnerSim_p).isEnabled());
        assertEquals("Forfait 20", spinner(R.id.spinnerOffre_p).getSelectedItem());

        iccid.setText("893210010000000001");
        Await.until(() -> "Hayya 10".equals(spinner(R.id.spinnerOffre_p).getSelectedItem()) && !spinner(R.id.spinnerOffre_p).isEnabled());
        assertEquals("Préactivée", spinner(R.id.spinnerSim_p).getSelectedItem());
        assertFalse(spinner(R.id.spinnerSim_p).isEnabled());
        assertTrue(checked(R.id.check_iccd_portab));

        // a SIM type or an offer that the lists lack
        server.rows("SELECT iccid FROM FINAL TABLE (INSERT INTO TTN__SIM VALUES ('893210010000000003', 'eSIM', 4), ('893210010000000004', 'Préactivée', 4))");
        iccid.setText("893210010000000003");
        // These are the picks the fragment makes for values it cannot match; after the second one
        // the offer spinner stays usable.
        Await.until(() -> spinner(R.id.spinnerSim_p).getSelectedItemPosition() == 1 && "Forfait 20".equals(spinner(R.id.spinnerOffre_p).getSelectedItem()));
        iccid.setText("893210010000000004");
        Await.until(() -> spinner(R.id.spinnerSim_p).getSelectedItemPosition() == 0 && "Hayya 5".equals(spinner(R.id.spinnerOffre_p).getSelectedItem()));
        assertTrue(spinner(R.id.spinnerOffre_p).isEnabled());

        // 17 digits, one short of the 18 used above: the box unticks and both spinners unlock at
        // once, without waiting on the server.
        iccid.setText("89321001000000000");
        assertFalse(checked(R.id.check_iccd_portab));
        assertTrue(spinner(R.id.spinnerSim_p).isEnabled());
        assertTrue(spinner(R.id.spinnerOffre_p).isEnabled());
    }

    @Test
    public void aCompleteRequestIsStoredAndABlacklistedCinGetsTheRedMessage() throws Exception {
        open();
        // Counting files first lets the later check demand exactly five new rows, however many
        // earlier tests left.
        long files = (Long) server.rows("select count(*) n from TTN__FICHIER").get(0).get("n");
        fill("07123456");
        assertTrue(valid.isEnabled());
        valid.performClick();
        Await.until(() -> "Envoyer avec succés".equals(snack(main)));
        assertEquals(main.getResources().getColor(android.R.color.holo_green_dark), snackColour());
        Map<String, Object> row = server.rows("select * from TTN__PORTABILITE where cin = ?", "07123456").get(0);
        assertEquals("893210010000000001", row.get("iccd"));
        assertEquals("Préactivée", row.get("sim"));
        assertEquals("Hayya 10", row.get("offre"));
        assertEquals(1, row.get("iduser"));
        for (String f : new String[]{"file_cin", "file_contrat", "file_rio", "file_numtel", "file_mondat"})
            assertTrue(f, row.get(f).toString().matches("/web/upload/\\d+/.+\\.jpg"));
        assertEquals(files + 5, server.rows("select count(*) n from TTN__FICHIER").get(0).get("n"));
        // Success clears the form, so send stays disabled until the form is filled again.
        assertEquals("", iccid.getText().toString());
        assertFalse(valid.isEnabled());

        // This CIN is on the server's blacklist: the snackbar turns red and no row is stored.
        fill("09999999");
        valid.performClick();
        Await.until(() -> "09999999 dans la liste noire".equals(snack(main)));
        assertEquals(main.getResources().getColor(android.R.color.holo_red_dark), snackColour());
        assertTrue(server.rows("select id from TTN__PORTABILITE where cin = ?", "09999999").isEmpty());
    }

    @Test
    public void aFailedUploadKeepsTheFormThatTheSwipeThenClears() throws Exception {
        open();
        fill("07123456");
        // Points the server address at a closed local port, so the upload fails while the form
        // keeps its input.
        System.setProperty("orange.server", "http://127.0.0.1:1");
        valid.performClick();
        Await.until(() -> "Erreur d'upload".equals(snack(main)));
        assertTrue(valid.isEnabled());
        assertEquals("07123456", cin.getText().toString());

        View swipe = main.findViewById(R.id.swipe_portabilite);
        ((ViewGroup) swipe).getChildAt(1).scrollTo(0, 0); // the form's top
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1200; y += 60)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        // The host draws no frame, and a frame ends the spinner's animation, which calls the listener;
        // the pull brought the spinner to the front.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(((ViewGroup) swipe).getChildAt(1));
        assertEquals("Remise à zero ?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("", cin.getText().toString());
        assertEquals("", iccid.getText().toString());
        // The reset unticks the photo boxes as well as emptying the text fields.
        assertFalse(checked(R.id.check_cin_portab) || checked(R.id.check_contrat_portab) || checked(R.id.check_mondat));
        assertFalse(valid.isEnabled());
    }

    @Test
    public void theCinTakesEightDigitsAndThePassportFourCharacters() {
        open();
        // Eight characters with a letter fail the CIN rule; after switching to passport, four
        // characters pass and three fail.
        cin.setText("0712345a");
        assertFalse(checked(R.id.check_cinx_portab));
        cin.setText("07123456");
        assertTrue(checked(R.id.check_cinx_portab));
        cin.setText("AB12");
        assertFalse(checked(R.id.check_cinx_portab));
        // Switching to passport re-checks the current text AB12 without retyping it.
        main.findViewById(R.id.passqp).performClick();
        assertTrue(checked(R.id.check_cinx_portab));
        cin.setText("AB1");
        assertFalse(checked(R.id.check_cinx_portab));
    }
}
