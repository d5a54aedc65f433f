/*
 * Tests MainActivity's drawer and welcome screen. The first test walks six drawer items. For each,
 * it checks the action bar title, that only the fragment tagged with the expected name is visible,
 * and the toolbar and status bar colours; it then checks that the SIM-test item opens a dialog.
 * The second test starts with the server unreachable: the welcome screen shows the error state and
 * the drawer items do nothing, and once the server is back the retry loads the welcome text and
 * the full drawer.
 */
package com.zentatix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppCase {

    @Test
    public void theGroupItemsAppearAndEachItemShowsItsOwnScreenAndColours() {
        MainActivity main = main(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        MenuItem firstCall = nav.getMenu().findItem(R.id.nav_fc);
        assertEquals("Tester SIM", firstCall.getTitle());
        // The SIM-test item carries an action view whose first child shows an exclamation mark.
        assertEquals("!", ((TextView) ((RelativeLayout) firstCall.getActionView()).getChildAt(0)).getText().toString());
        assertEquals("Roue de chance", nav.getMenu().findItem(R.id.nav_wheel).getTitle());

        // Each row holds the menu item id, the tag of the fragment that must be visible, the
        // toolbar colour and the status bar colour.
        Object[][] screens = {{R.id.nav_vente, "Vente", R.color.colorPrimary, R.color.colorPrimaryDark},
                {R.id.nav_portabilite, "Portabilitie", R.color.colorPrimaryRed, R.color.colorPrimaryRedDrak},
                {R.id.nav_statistique, "Statistique", R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak},
                {R.id.nav_notification, "Notification", R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak},
                {R.id.nav_recharge, "RechargeFragment", R.color.colorPrimaryBlue, R.color.colorPrimaryBlueDrak},
                {R.id.nav_wheel, "Roue de chance", R.color.pink, R.color.pinkdark}};
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (Object[] s : screens) {
            MenuItem item = nav.getMenu().findItem((Integer) s[0]);
            nav.getMenu().performIdentifierAction(item.getItemId(), 0);
            // Idling lets the fragment transaction run before the visibility checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(item.getTitle(), main.getSupportActionBar().getTitle());
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                assertEquals(s[1] + " / " + f.getTag(), s[1].equals(f.getTag()), f.isVisible());
            assertEquals(main.getResources().getColor((Integer) s[2]), ((ColorDrawable) toolbar.getBackground()).getColor());
            assertEquals(main.getResources().getColor((Integer) s[3]), main.getWindow().getStatusBarColor());
        }

        nav.getMenu().performIdentifierAction(R.id.nav_fc, 0);
        // The SIM-test item opens a dialog instead of a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tester s'il vous plaît la carte SIM", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog)).getText().toString());
    }

    @Test
    public void withTheServerDownTheWelcomeShowsTheErrorAndItsRetryLoads() {
        signedIn();
        // checkedIn keeps MainActivity from closing itself for the day's photo, as it does in the
        // camera test.
        checkedIn();
        System.setProperty("orange.server", "http://127.0.0.1:1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View state = main.findViewById(R.id.status_page_welcome);
        Await.until(() -> state.findViewById(R.id.state_button).getVisibility() == View.VISIBLE);
        assertEquals("Pas de Connection", ((TextView) state.findViewById(R.id.state_title)).getText().toString());
        assertEquals("Réssayer", ((TextView) state.findViewById(R.id.state_button)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.line_welcome).getVisibility());
        NavigationView nav = main.findViewById(R.id.nav_view);
        // While the welcome data has failed to load, selecting an item is refused and the title
        // stays TNTN.
        assertFalse(nav.getMenu().performIdentifierAction(R.id.nav_vente, 0));
        assertEquals("TNTN", main.getSupportActionBar().getTitle());

        System.setProperty("orange.server", server.url());
        // The retry reloads with the server back in place.
        state.findViewById(R.id.state_button).performClick();
        Await.until(() -> state.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.line_welcome).getVisibility());
        assertEquals("Bienvenu\nSami", ((TextView) main.findViewById(R.id.textView3)).getText().toString());
        // The wheel item only appears once the load succeeds, so it is polled for.
        Await.until(() -> nav.getMenu().findItem(R.id.nav_wheel) != null);
        assertFalse(main.isFinishing());
    }
}
