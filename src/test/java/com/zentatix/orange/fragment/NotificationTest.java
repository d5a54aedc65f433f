package com.zentatix.orange.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentatix.orange.AppCase;
import com.zentatix.orange.Await;
import com.zentatix.orange.R;
import com.zentatix.orange.UIView.MonDialog;
import com.zentatix.orange.activity.ChatActivity;
import com.zentatix.orange.activity.MainActivity;
import com.zentatix.orange.model.ModelNotif;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The notices screen: filtering, paging, taps, reloads and the menu badge, over three seeded
 * notices.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppCase {
    private MainActivity main;
    private RecyclerView list;

    private void notices() {
        main = main(null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notification, 0);
        list = main.findViewById(R.id.recycler_notif);
        // Shown, its filter reloads the list: every load in flight answers.
        final long end = System.currentTimeMillis() + 500;
        Await.until(() -> System.currentTimeMillis() > end);
    }

    private static Map<String, Object> notice(String iccid) {
        Map<String, Object> notice = new HashMap<>();
        notice.put("idUser", 1);
        notice.put("iccid", iccid);
        return notice;
    }

    private View row(int position) {
        // A row has a view holder only once laid out: scroll to it, then idle the looper so it
        // binds.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String number(int position) {
        return ((TextView) row(position).findViewById(R.id.txt_notif_iccid)).getText().toString();
    }

    // The notice the next ChatActivity started shows.
    private ModelNotif chatOpened() {
        Intent started;
        do {
            // Implicit starts and other activities are skipped until a ChatActivity start arrives.
            Await.until(() -> shadowOf(main).peekNextStartedActivity() != null);
            started = shadowOf(main).getNextStartedActivity();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(ChatActivity.class.getName()));
        return started.getParcelableExtra("params");
    }

    private String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog)).getText().toString();
    }

    @Test
    public void filterClickAndLongPress() {
        notices();
        // The three seeded notices; filter position 1 keeps one of them.
        Await.until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Numéro : 22123456", number(0));
        Spinner filter = main.findViewById(R.id.spinnerNot);
        filter.setSelection(1);
        Await.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("ICCID : Promo Hayya 10", number(0));
        filter.setSelection(0);
        Await.until(() -> list.getAdapter().getItemCount() == 3);

        row(2).performClick();
        // A plain notice opens the chat for its ICCID.
        assertEquals("893210010000000103", chatOpened().getIccid());

        row(0).performClick();
        // Earlier dialogs may still be the latest, so this waits for the recharge one.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && dialogText().startsWith("Recharge"));
        assertEquals("Recharge de 10 DT à 22123456", dialogText());

        row(0).performLongClick();
        assertEquals("22123456 copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("22123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Scrolls to the footer and waits for the next page.
    private void more(final int count) {
        // The last adapter position is the footer; reaching it loads the next page after a short
        // delay.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Await.until(() -> list.getAdapter().getItemCount() == count);
    }

    @Test
    public void pagesGoOnToTheLastNoticeAndAFailedPageIsRetried() {
        // 25 pushed plus 3 seeded gives 28. Pages of 10 plus a footer give 11, then 21, then all
        // 28 with no footer.
        for (int i = 0; i < 25; i++) {
            Map<String, Object> notice = notice("8932100100000005" + (10 + i));
            // Distinct dates give the rows a fixed order.
            notice.put("date", 1600000000000L + i);
            push("TTN__NOTIF", notice);
        }
        notices();
        Await.until(() -> list.getAdapter().getItemCount() == 11);
        more(21);
        serverDown(true);
        // With the server down, the footer's error line shows, and its reload link retries that
        // same page.
        list.scrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Await.until(() -> list.findViewById(R.id.line_footer_error) != null && list.findViewById(R.id.line_footer_error).getVisibility() == View.VISIBLE);
        serverDown(false);
        list.findViewById(R.id.txt_footer_reload).performClick();
        Await.until(() -> list.getAdapter().getItemCount() == 28);
        // Row 27 is the 25th pushed: ICCID ending 10 + 24 = 34.
        assertEquals("ICCID : 893210010000000534", number(27));
    }

    @Test
    public void aFailedFirstLoadShowsTheRetrySnackbar() {
        notices();
        serverDown(true);
        ((Spinner) main.findViewById(R.id.spinnerNot)).setSelection(1);
        // A failed first load shows a snackbar; its action retries the load.
        Await.until(() -> "Erreur d'accées internet".equals(snack(main)));
        serverDown(false);
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Await.until(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aNumberedNoticeOpensTheChatOrAsksTheAmount() {
        Map<String, Object> recharge = new HashMap<>();
        recharge.put("idUser", 1);
        recharge.put("tel", "22123456");
        push("TTN__RECHARGE", recharge);
        Map<String, Object> notice = notice("893210010000000104");
        notice.put("numero", "22123458");
        notice.put("etat", 1);
        push("TTN__NOTIF", notice);
        notices();
        // Three seeded notices plus the numbered one.
        Await.until(() -> list.getAdapter().getItemCount() == 4);

        row(0).performClick();
        // With a recharge stored for 22123456, its notice opens the chat instead of the recharge
        // dialog seen in filterClickAndLongPress.
        assertEquals("22123456", chatOpened().getNumero());
        row(3).performClick();
        assertEquals("22123458", chatOpened().getNumero());
        // 22123457 has no stored recharge, so its amount is asked.
        row(1).performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof MonDialog);
        assertEquals("Recharge de ? DT à 22123457", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_mon)).getText().toString());
    }

    private void open(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void reloadedNoticesThatAreGoneFadeOutThenTheEmptyStateShows() throws Exception {
        notices();
        Await.until(() -> list.getAdapter().getItemCount() == 3);
        // Every notice is deleted on the server; rows() needs a result, hence the OLD TABLE
        // select.
        server.rows("SELECT id FROM OLD TABLE (DELETE FROM TTN__NOTIF)");
        open(R.id.nav_notification);
        // the reload answers: its rows stay a second, to fade out
        final long end = System.currentTimeMillis() + 1000;
        Await.until(() -> System.currentTimeMillis() > end);
        assertEquals(3, list.getAdapter().getItemCount());
        final View state = main.findViewById(R.id.status_page_notif);
        Await.until(() -> {
            // Each pass advances the looper, so the fade-out animations can end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return state.getVisibility() == View.VISIBLE && list.getChildCount() == 0;
        });
    }

    @Test
    public void theBadgeCountsNoticesLoadedBehindAnotherScreenOnly() {
        main = main(null);
        list = main.findViewById(R.id.recycler_notif);
        final RelativeLayout badge = (RelativeLayout) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_notification).getActionView();
        Await.until(() -> badge.getChildCount() == 1);
        // Notices loaded while another screen is shown count toward the badge; showing the list
        // clears it.
        assertEquals("3", ((TextView) badge.getChildAt(0)).getText().toString());
        open(R.id.nav_vente);
        open(R.id.nav_notification);
        Await.until(() -> list.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, badge.getChildCount());
    }

    @Test
    public void reopenedAfterPagingTheNoticesStartAtTheFirstPage() {
        // 10 pushed plus 3 seeded: 11 is a page of 10 and the footer, 13 is all rows.
        for (int i = 0; i < 10; i++) push("TTN__NOTIF", notice("8932100100000005" + (10 + i)));
        notices();
        Await.until(() -> list.getAdapter().getItemCount() == 11);
        String first = number(0);
        more(13);
        open(R.id.nav_vente);
        open(R.id.nav_notification);
        Await.until(() -> list.getAdapter().getItemCount() == 11);
        // Reopening goes back to the first page rather than keeping the loaded pages.
        assertEquals(first, number(0));
    }
}
