/*
 * Robolectric tests of the wheel screen opened from the drawer. wheel() opens the screen and
 * returns its phone field. spin() types a number, clicks go, starts the wheel and waits for the
 * win text. Before opening the screen, the tests set poids on TTN__LOT rows of the test server,
 * which decides which prize the draw can pick, if any. wheel() assigns main, so it must run before
 * spin() or any view lookup.
 */
package com.zentatix.orange.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WheelPlayTest extends AppCase {
    private MainActivity main;

    private EditText wheel() {
        main = main(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_wheel, 0);
        Await.until(() -> main.findViewById(R.id.lwtel) != null);
        return main.findViewById(R.id.lwtel);
    }

    private void spin(EditText tel, String number) {
        tel.setText(number);
        // spin() is only for accepted numbers, so a refused one fails here, before any click.
        assertTrue(main.findViewById(R.id.go).isEnabled());
        main.findViewById(R.id.go).performClick();
        // start is clicked only once it has a listener; performClick on a view without one has no
        // effect.
        Await.until(() -> main.findViewById(R.id.start).hasOnClickListeners());
        main.findViewById(R.id.start).performClick();
        // Any text in lwin marks the end of the draw.
        Await.until(() -> ((TextView) main.findViewById(R.id.lwin)).length() > 0);
    }

    @Test
    public void aPlayedNumberIsRefusedAndASpinStoresTheDrawnPrize() throws Exception {
        // only the T-shirt (4th prize) can be drawn
        server.rows("SELECT id FROM FINAL TABLE (UPDATE TTN__LOT SET poids = 0 WHERE titre <> ?)", "T-shirt");
        EditText tel = wheel();
        tel.setText("22555666");
        main.findViewById(R.id.go).performClick();
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows that go refuses a number that has already played, without opening the
        // wheel.
        assertEquals("\"22555666\" a déja jouer", ShadowToast.getTextOfLatestToast());

        spin(tel, "22777888");
        assertEquals("Vous avez gagné T-shirt", ((TextView) main.findViewById(R.id.lwin)).getText().toString());
        // The drawn prize is stored against the number with playd = 1 for user 1.
        assertEquals("T-shirt", server.rows("SELECT win FROM TTN__LUCKYWHEEL WHERE tel = ? AND playd = 1 AND id_user = 1", "22777888").get(0).get("win"));
    }

    @Test
    public void aFailedDrawBringsTheFormBack() throws Exception {
        // no prize can be drawn: the draw fails
        server.rows("SELECT id FROM FINAL TABLE (UPDATE TTN__LOT SET poids = 0)");
        EditText tel = wheel();
        tel.setText("22777888");
        main.findViewById(R.id.go).performClick();
        // After the failed draw, the toast appears, the phone field comes back and lwv is hidden.
        Await.until(() -> "Erreur d'accées internet".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, tel.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lwv).getVisibility());
    }

    @Test
    public void onlyEightDigitsFromAKnownPrefixAndAfterTheWinTheFormComesBack() {
        EditText tel = wheel();
        View go = main.findViewById(R.id.go);
        // 12345678 has eight digits but is refused, and 5123456 has only seven; 51234567 passes
        // both rules and is used for the spin.
        tel.setText("12345678");
        assertFalse(go.isEnabled());
        tel.setText("5123456");
        assertFalse(go.isEnabled());
        spin(tel, "51234567");
        // A second click on start after a win resets the form. The field is visible and empty
        // again, and go is off because empty text fails the eight-digit rule.
        main.findViewById(R.id.start).performClick();
        assertEquals(View.VISIBLE, tel.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lwv).getVisibility());
        assertEquals("", tel.getText().toString());
        assertFalse(go.isEnabled());
    }
}
