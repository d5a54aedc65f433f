package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private BackOffice server;

    @Before
    public void start() {
        server = BackOffice.start();
        System.setProperty("orange.server", server.url());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("orange.server");
    }

    @Test
    public void refusesAWrongPairAndTakesTheSeededAgentOnWithTheNoticeExtras() {
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("notif", "notification").putExtra("id", 7);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tapped).setup().get();
        EditText name = login.findViewById(R.id.edit_login);
        EditText password = login.findViewById(R.id.edit_password);

        login.findViewById(R.id.btn_login).performClick();
        assertNotNull(name.getError());

        name.setText("sami");
        password.setText("faux");
        login.findViewById(R.id.btn_login).performClick();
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
        assertEquals(7, next.getIntExtra("id", -2));
        assertEquals("Sami", PrefApp.getUser(login).getNom());
        assertTrue(PrefApp.getUser(login).getId() > 0);
    }
}
