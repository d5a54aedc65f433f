/*
 * Tests the recharge screen. recharge() stores the recharge code, registers a phone app for tel
 * ACTION_CALL and opens the screen from the menu. call() then fills the number and amount and taps
 * the call image. A complete form dials a *132* string and a row appears in TTN__RECHARGE. An
 * empty field gets an error, a missing code makes the warning card blink, and a denied permission
 * holds the call until it is granted.
 */
package com.zentatix.orange.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.CardView;
import android.widget.EditText;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.MainActivity;
import com.zentatix.orange.data.PrefApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RechargeFragmentTest extends AppCase {
    private MainActivity main;

    private void recharge(String code) throws Exception {
        PrefApp.setCoderecharge(app, code);
        ComponentName dialer = new ComponentName("com.android.phone", "com.android.phone.Dialer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        main = main(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_recharge, 0);
        Await.until(() -> main.findViewById(R.id.img_recharge_call) != null);
    }

    private void call(String num, String amount) {
        ((EditText) main.findViewById(R.id.edit_recharge_num)).setText(num);
        ((EditText) main.findViewById(R.id.edit_recharge_montant)).setText(amount);
        main.findViewById(R.id.img_recharge_call).performClick();
    }

    private List<Map<String, Object>> recorded(String tel) {
        try {
            // SQLException becomes an AssertionError, so the helper can be called from the polling
            // lambdas without a throws clause.
            return server.rows("select iduser, mon from TTN__RECHARGE where tel = ?", tel);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    // The USSD call started, if any.
    private String dialed() {
        // Non-call starts are discarded; returning at the first call leaves any later starts
        // queued.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CALL.equals(started.getAction())) return started.getData().getSchemeSpecificPart();
        return null;
    }

    @Test
    public void emptyFieldsAreRefusedAndACompleteOneDialsAndIsRecorded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        recharge("4321");
        // Each empty field gets the error on its own EditText, and neither attempt dials.
        call("22123456", "");
        assertEquals("chanmp vide !", ((EditText) main.findViewById(R.id.edit_recharge_montant)).getError());
        call("", "10");
        assertEquals("chanmp vide !", ((EditText) main.findViewById(R.id.edit_recharge_num)).getError());
        assertNull(dialed());

        call("22123456", "10");
        assertEquals("*132*22123456*10*4321#", dialed());
        Await.until(() -> !recorded("22123456").isEmpty());
        // The amount comes back as the string 10, while iduser compares as a number.
        assertEquals("10", recorded("22123456").get(0).get("mon"));
        assertEquals(1, recorded("22123456").get(0).get("iduser"));
    }

    @Test
    public void withoutACodeTheWarningCardBlinks() throws Exception {
        recharge("");
        CardView card = main.findViewById(R.id.card_attention_recharge);
        call("22123456", "10");
        // With an empty code the card starts yellow and then shows red, yellow and red at 400 ms
        // steps, and no call starts.
        int yellow = main.getResources().getColor(R.color.yellow), red = main.getResources().getColor(android.R.color.holo_red_light);
        assertEquals(yellow, card.getCardBackgroundColor().getDefaultColor());
        int[] blink = {red, yellow, red};
        for (int color : blink) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(color, card.getCardBackgroundColor().getDefaultColor());
        }
        assertNull(dialed());
    }

    @Test
    public void theCallWaitsForThePermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        recharge("4321");
        call("22123457", "5");
        // answerPermission delivers the grant, and the call is made once the looper has idled for
        // up to 500 ms.
        answerPermission(main, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("*132*22123457*5*4321#", dialed());
        Await.until(() -> !recorded("22123457").isEmpty());
    }
}
