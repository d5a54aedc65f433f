/*
 * Checks the recharge-code dialog: with an empty field, OK only shows a toast and the dialog stays
 * open, while a filled field is saved through PrefApp, closes the dialog and is shown again in the
 * field of a fresh dialog.
 */
package com.zentatix.orange.UIView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodeRechargeDialogTest {

    @Test
    public void storesTheCodeAndRefusesAnEmptyOne() {
        Application app = RuntimeEnvironment.getApplication();
        CodeRechargeDialog dialog = new CodeRechargeDialog(app);
        dialog.show();
        dialog.findViewById(R.id.btn_ok_recharge).performClick();
        assertEquals("code vide !", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edit_recharge)).setText("4521");
        dialog.findViewById(R.id.btn_ok_recharge).performClick();
        assertEquals("4521", PrefApp.getCoderecharge(app));
        assertFalse(dialog.isShowing());
        // A new dialog, never shown, already holds the stored code, so the prefill happens when it
        // is built.
        assertEquals("4521", ((EditText) new CodeRechargeDialog(app).findViewById(R.id.edit_recharge)).getText().toString());
    }
}
