/*
 * Tests LoginActivity against the test server. An empty form is refused on the spot, and a wrong
 * password gets a toast and stores no user. The seeded agent sami with orange2024 is stored and
 * sent on to MainActivity with the notif and id extras the screen was opened with. A user already
 * stored skips the form, and an unreachable server gets a toast and leaves the button usable.
 */
package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppCase {

    @Test
    public void refusesAWrongPairAndTakesTheSeededAgentOnWithTheNoticeExtras() {
        // The extras a tapped notification brings, which login must pass on.
        Intent tapped = new Intent(app, LoginActivity.class).putExtra("notif", "notification").putExtra("id", 7);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tapped).setup().get();
        EditText name = login.findViewById(R.id.edit_login);
        EditText password = login.findViewById(R.id.edit_password);

        login.findViewById(R.id.btn_login).performClick();
        // With both fields empty, the name field carries an error.
        assertNotNull(name.getError());

        name.setText("sami");
        password.setText("faux");
        login.findViewById(R.id.btn_login).performClick();
        // The check runs asynchronously, so the toast is polled for.
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Identifiant ou mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(PrefApp.getUser(login));

        password.setText("orange2024");
        login.findViewById(R.id.btn_login).performClick();
        Await.until(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("notification", next.getStringExtra("notif"));
        // A default of -2 makes a missing id fail rather than match.
        assertEquals(7, next.getIntExtra("id", -2));
        // The stored name comes from the server's record, Sami, not the typed sami.
        assertEquals("Sami", PrefApp.getUser(login).getNom());
        assertTrue(PrefApp.getUser(login).getId() > 0);
    }

    @Test
    public void aStoredAgentSkipsTheForm() {
        signedIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        // No login button exists, so the form layout was never set.
        assertNull(login.findViewById(R.id.btn_login));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServerOutOfReachIsTold() {
        System.setProperty("orange.server", "http://127.0.0.1:1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_login)).setText("sami");
        ((EditText) login.findViewById(R.id.edit_password)).setText("orange2024");
        login.findViewById(R.id.btn_login).performClick();
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Erreur de connexion", ShadowToast.getTextOfLatestToast());
        // After the failure the button is enabled again for another try.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertNull(PrefApp.getUser(login));
    }
}
