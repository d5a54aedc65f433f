/*
 * Robolectric tests of the bar code scanner reached from the portability screen of MainActivity.
 * portabilitie opens that screen through the drawer and waits for its ICCID field. scan then
 * clicks a scanner icon, builds BarCodeScanner from the intent MainActivity started for a result,
 * hands it a zbar Result and expects it to finish. The first test grants the camera beforehand;
 * the second denies it and answers the permission request twice.
 */
package com.zentatix.orange.UIView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zbar.Result;

@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerTest extends AppCase {
    private MainActivity main;

    private MainActivity portabilitie() {
        main = main(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_portabilite, 0);
        // The field shows up only once the selected screen is in place, so the lookup is polled
        // rather than done at once.
        Await.until(() -> main.findViewById(R.id.edit_iccd_portab) != null);
        return main;
    }

    // The scanner screen the icon opens, handing the code through its own result handler.
    private void scan(int icon, String code) {
        main.findViewById(icon).performClick();
        // The scanner is built from the very intent main started, so whatever that intent carries
        // reaches it.
        BarCodeScanner scanner = Robolectric.buildActivity(BarCodeScanner.class, startedForResult(main, BarCodeScanner.class).intent).setup().get();
        Result result = new Result();
        result.setContents(code);
        scanner.handleResult(result);
        assertTrue(scanner.isFinishing());
    }

    private String text(int id) {
        return ((EditText) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aScanFillsTheIccidOrTheCinAndAnotherLengthClearsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        portabilitie();
        scan(R.id.img_bar_scanner_portab, "893210010000000001");
        assertEquals("893210010000000001", text(R.id.edit_iccd_portab));
        // An 18-character code in the CIN field keeps only its first 8 characters, 07123456.
        scan(R.id.img_bar_scanner_cinx_portab, "071234569999999999");
        assertEquals("07123456", text(R.id.edit_cinx_portab));
        // A 10-character code is not taken as an ICCID and empties the field filled above.
        scan(R.id.img_bar_scanner_portab, "8932100100");
        assertEquals("", text(R.id.edit_iccd_portab));
        // An empty scan leaves the CIN as it was.
        scan(R.id.img_bar_scanner_cinx_portab, "");
        assertEquals("07123456", text(R.id.edit_cinx_portab));
    }

    private void askCamera(int answer) {
        main.findViewById(R.id.img_bar_scanner_portab).performClick();
        answerPermission(main, Manifest.permission.CAMERA, answer);
    }

    @Test
    public void withoutCameraPermissionTheScannerWaitsForTheGrant() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        portabilitie();
        askCamera(PackageManager.PERMISSION_DENIED);
        assertEquals("Vous devez autoriser", ShadowToast.getTextOfLatestToast());
        askCamera(PackageManager.PERMISSION_GRANTED);
        startedForResult(main, BarCodeScanner.class);
    }
}
