/*
 * Tests the statistics screen opened from the menu. One tab shows a history list of sales,
 * portings and wheel rows that pages on scroll and offers a retry on error. Another tab counts
 * entries over a chosen period or date range. Rows are pushed to server tables through push with
 * row(). serverDown toggles failure before the menu tap, so the first load sees it.
 */
package com.zentatix.orange.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatistiqueTest extends AppCase {
    private MainActivity main;

    private void statistique(boolean down) {
        main = main(null);
        // Set before the menu tap, so the fragment's first history load already meets the chosen
        // server state.
        serverDown(down);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_statistique, 0);
        Await.until(() -> main.findViewById(R.id.sous_recycler) != null && main.findViewById(R.id.nbrcon) != null);
    }

    private Map<String, Object> row(long date, int etat) {
        Map<String, Object> row = new HashMap<>();
        row.put("idUser", 1);
        // etat is added to 10 and appended, so with etat 3 the ICCID ends in 13, as the error
        // test's expected text shows.
        row.put("iccd", "8932100100000009" + (10 + etat));
        row.put("cin", "07000000");
        row.put("date", date);
        row.put("etat", etat);
        return row;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsSalePortingAndWheelRowsAndPagesOn() {
        // Ten extra sales make the first page 11 items, and scrolling to its end loads more until
        // there are 13.
        for (int i = 0; i < 10; i++) push("TTN__VENTE", row(1600000000000L + i, 3));
        statistique(false);
        final RecyclerView list = main.findViewById(R.id.sous_recycler);
        Await.until(() -> list.getAdapter().getItemCount() == 11);
        shadowOf(Looper.getMainLooper()).idle();
        // The first three children are rows the server already holds, in wheel, porting and sale
        // order; each kind formats its text differently.
        View wheel = list.getChildAt(0), porting = list.getChildAt(1), sale = list.getChildAt(2);
        assertEquals("R", text(wheel, R.id.txt_item_sous_iccid));
        assertEquals("Tel: 22555666\nCadeau: Casquette", text(wheel, R.id.txt_item_sous_date));
        assertEquals("ICCD: 893210010000000202\nCIN: 07333444", text(porting, R.id.txt_item_sous_date));
        assertEquals("Annuler", text(porting, R.id.txt_item_sous_etat));
        assertEquals("ICCD: 893210010000000201\nCIN: 07111222\nSIM: Préactivée\nType: Manuel\nOffre: Hayya 5\nNuméro: 22111222",
                text(sale, R.id.txt_item_sous_date));
        assertEquals("Confirmer", text(sale, R.id.txt_item_sous_etat));

        // Scrolling to the last loaded position triggers the next page, raising the count from 11
        // to 13.
        list.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Await.until(() -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void historyErrorOffersARetryAndEmptySaleFieldsAreLeftOut() {
        statistique(true);
        View retry = main.findViewById(R.id.status_page_sous).findViewById(R.id.state_button);
        // With the server down the first load fails and the status page shows its retry button.
        Await.until(() -> retry.getVisibility() == View.VISIBLE);
        serverDown(false);
        push("TTN__VENTE", row(1600000000000L, 3));
        retry.performClick();
        final RecyclerView list = main.findViewById(R.id.sous_recycler);
        Await.until(() -> list.getAdapter().getItemCount() == 4);
        list.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        // This sale lacks sim, offer and number: SIM prints as NULL, while the Offre and Numéro
        // lines are left out.
        assertEquals("ICCD: 893210010000000913\nCIN: 07000000\nSIM: NULL\nType: Manuel",
                text(list.findViewHolderForAdapterPosition(3).itemView, R.id.txt_item_sous_date));
    }

    @Test
    public void stockCountsThePeriodAndTheDateRange() {
        // A sale with etat 1 dated now and a porting with etat 0 dated on a fixed day let the
        // period and range choices change the counts.
        push("TTN__VENTE", row(new Date().getTime(), 1));
        Calendar march = Calendar.getInstance();
        march.set(2024, Calendar.MARCH, 5, 12, 0);
        push("TTN__PORTABILITE", row(march.getTimeInMillis(), 0));
        statistique(false);
        ((TabLayout) main.findViewById(R.id.tabs_stat)).getTabAt(1).select();
        final TextView con = main.findViewById(R.id.nbrcon), ann = main.findViewById(R.id.nbrann);
        // On the stock tab's default period nbrcon shows 1 and nbrann 0; selecting period 0 raises
        // both to 2.
        Await.until(() -> con.getText().toString().equals("1"));
        assertEquals("0", ann.getText().toString());

        Spinner period = main.findViewById(R.id.spinnerPre);
        period.setSelection(0);
        Await.until(() -> con.getText().toString().equals("2") && ann.getText().toString().equals("2"));

        // Position 7 shows the date-range fields; before any date is picked, nbrcon drops back to
        // 1.
        period.setSelection(7);
        Await.until(() -> main.findViewById(R.id.pspec).getVisibility() == View.VISIBLE && con.getText().toString().equals("1"));
        // A from date at the start of the porting's month brings it into nbrann; the to date then
        // drops the current sale from nbrcon, and the field shows year-month-day.
        pick(R.id.xfrom, 2024, Calendar.MARCH, 1);
        Await.until(() -> ann.getText().toString().equals("1"));
        assertEquals("1", con.getText().toString());
        pick(R.id.xto, 2024, Calendar.MARCH, 10);
        Await.until(() -> con.getText().toString().equals("0"));
        assertEquals("1", ann.getText().toString());
        assertEquals("2024-03-10", ((TextView) main.findViewById(R.id.xto)).getText().toString());
    }

    private void pick(int field, int year, int month, int day) {
        main.findViewById(field).performClick();
        // Setting the date and pressing the positive button fires the dialog's date-set listener,
        // as a user's choice would.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
