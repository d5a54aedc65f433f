/*
 * Runs DBase's query and push builders against a BackOffice started for each test, with the
 * orange.server property pointed at it. The listeners only append what they receive to the shared
 * answers list, in arrival order. answer(n) runs the main looper through Await until the n-th
 * entry exists, so each test reads its results by position, and a later request's entries follow
 * those of earlier ones.
 */
package com.zentatix.orange.DBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentatix.orange.Await;
import com.zentatix.orange.model.ModelLW;
import com.zentatix.orange.model.ModelNotif;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class DBaseTest {
    private BackOffice server;
    private DBase dBase;
    /**
     * Starts empty in each test, because JUnit builds a fresh instance for every test method.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void start() {
        server = BackOffice.start();
        System.setProperty("orange.server", server.url());
        dBase = new DBase(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("orange.server");
    }

    /**
     * Adds the snapshot on success or the error string on failure, one entry per answer.
     */
    private DBase.OnValueEventListener single() {
        return new DBase.OnValueEventListener() {
            @Override
            public void onDataChange(DataSnap dataSnap) {
                answers.add(dataSnap);
            }

            @Override
            public void onCancel(String error) {
                answers.add(error);
            }
        };
    }

    /**
     * Adds three entries on success (snapshot, total, pages) but only one on failure, so a failed
     * paged request shifts the positions of every later answer.
     */
    private DBase.OnValueEventListenerWithTotal paged() {
        return new DBase.OnValueEventListenerWithTotal() {
            @Override
            public void onDataChange(DataSnap dataSnap, int total, int pages) {
                answers.add(dataSnap);
                answers.add(total);
                answers.add(pages);
            }

            @Override
            public void onCancel(String error) {
                answers.add(error);
            }
        };
    }

    /**
     * n is 1-based; fails with an AssertionError from Await if the list has not reached that size
     * within 10 s.
     */
    private Object answer(int n) {
        Await.until(() -> answers.size() >= n);
        return answers.get(n - 1);
    }

    @Test
    public void joinQueryAsMainActivitySendsIt() throws Exception {
        dBase.collection("TTN__ANIMATEUR").child("TTN__ANIMATEUR.id", 1)
                .join("TTN__GROUPE", "TTN__GROUPE.id = TTN__ANIMATEUR.id_groupe")
                .cols("TTN__GROUPE.firstcall,TTN__GROUPE.id_roues,TTN__GROUPE.selfi,TTN__GROUPE.seq")
                .setOnSingleValueListener(single());
        DataSnap snap = (DataSnap) answer(1);
        assertEquals(1, snap.getChildren().size());
        JSONObject row = snap.getChildren().get(0).getValue();
        assertEquals(1, row.getInt("firstcall"));
        assertEquals(1, row.getInt("id_roues"));
        assertEquals(0, row.getInt("seq"));
    }

    @Test
    public void queryWithoutRowsAnswersNull() {
        // Floors the current time to the start of a UTC day in ms; for example, 90,000,000 becomes
        // 86,400,000. The join then accepts only timestamps in [day, day + 86,400,000).
        long day = System.currentTimeMillis() / 86400000 * 86400000;
        dBase.collection("TTN__ANIMATEUR").child("TTN__ANIMATEUR.id", 1)
                .join("TTN__POINTAGE", "TTN__POINTAGE.id_user = TTN__ANIMATEUR.id and TTN__POINTAGE.type=0 and TTN__POINTAGE.timestamp>="
                        + day + " and TTN__POINTAGE.timestamp<" + (day + 86400000))
                .cols("TTN__POINTAGE.timestamp").setOnSingleValueListener(single());
        // With no matching check-in row, the listener receives a null snapshot rather than an
        // empty one.
        assertNull(answer(1));
    }

    @Test
    public void pageOfTheLengthSetWithTheTotal() {
        // With two rows a page, a total of 3 gives 2 pages, and page 2 holds the single leftover
        // row.
        dBase.setLength(2);
        dBase.collection("TTN__NOTIF").page(2).child("idUser", 1).child("typ", 0).addValueEventListner(paged());
        DataSnap snap = (DataSnap) answer(1);
        assertEquals(3, answer(2));
        assertEquals(2, answer(3));
        assertEquals(1, snap.getChildren().size());
        ModelNotif notif = snap.getChildren().get(0).getValue(ModelNotif.class);
        assertEquals("893210010000000103", notif.getIccid());
        assertEquals(3, notif.getEtats());
    }

    @Test
    public void pushedRowComesFirstInTheHistory() throws Exception {
        ModelLW play = new ModelLW();
        play.setTimestamp(System.currentTimeMillis());
        play.setId_user(1);
        play.setTel("22334455");
        play.setPlayd(1);
        play.setWin("Stylo");
        dBase.collection("TTN__LUCKYWHEEL").push(play, new DBase.SetValueListener() {
            @Override
            public void onSucces(String response) {
                answers.add(response);
            }

            @Override
            public void onFailed(String error) {
                answers.add("failed " + error);
            }
        });
        // The push reply is JSON whose master object carries the new row's id.
        assertTrue(new JSONObject((String) answer(1)).getJSONObject("master").getInt("id") > 0);

        // childx(1).page(1) reads user 1's history; its answers come after the single entry from
        // the push, hence positions 2 and 3.
        dBase.childx(1).page(1).setOnSinglxeValueListener(paged());
        DataSnap snap = (DataSnap) answer(2);
        assertEquals(4, answer(3));
        JSONObject row = snap.getChildren().get(0).getValue();
        // Only the first letter of type is checked; data joins tel and win with ':#:'.
        assertEquals('R', row.get("type").toString().charAt(0));
        assertTrue((long) row.get("date") > 1700003000000L);
        assertEquals("22334455:#:Stylo", row.get("data"));
        assertEquals(1, (int) row.get("etat"));
    }

    @Test
    public void serverAndNetworkErrorsReachTheErrorCallbacks() {
        dBase.collection("TTN__INCONNUE").setOnSingleValueListener(single());
        assertEquals("Erreur serveur 500", answer(1));

        // Once the server is stopped, the property still points at its port, so the push fails at
        // the network level instead of with a server status.
        server.stop();
        dBase.collection("TTN__LUCKYWHEEL").push(new ModelLW(), new DBase.SetValueListener() {
            @Override
            public void onSucces(String response) {
                answers.add(response);
            }

            @Override
            public void onFailed(String error) {
                answers.add(error);
            }
        });
        // Only the 'Erreur réseau' prefix is checked; any detail after it may vary.
        assertTrue(answer(2).toString().startsWith("Erreur réseau"));
    }
}
