/*
 * Lists the signed-in user's notifications from the TTN__NOTIF collection in a paged RecyclerView,
 * filtered by the spinner position sent as "typ". initView builds the views, the DBase handles and
 * the spinner, then calls getData. getData loads page 1 and feeds it through additems and
 * deletItem so the adapter can animate each change, while the show-more row calls getMoreData for
 * later pages. Spinner changes, swipe-to-refresh and the state view's button reset the list or
 * counters and call getData again. Tapping a row may check recharges and a web service before
 * opening ChatActivity, and a long press copies its number.
 */
package com.zentatix.orange.fragment;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.DBase.DataSnap;
import com.zentatix.orange.R;
import com.zentatix.orange.UIView.StateView;
import com.zentatix.orange.activity.ChatActivity;
import com.zentatix.orange.activity.MainActivity;
import com.zentatix.orange.adapter.AdapterNotification;
import com.zentatix.orange.adapter.AdapterStat;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.ModelNotif;
import com.zentatix.orange.model.Users;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends Fragment {

    StateView stateView;
    RecyclerView recyclerView;
    List<ModelNotif> list;
    SwipeRefreshLayout swipeRefreshLayout;
    AdapterNotification adapter;
    /**
     * Separate handles per use: dBase runs the notification queries and gets its length reset on
     * reload, rechargeBase runs the recharge lookup on tap, and webBase calls the web service.
     */
    DBase dBase, rechargeBase, webBase;
    Snackbar snackbar;
    Users user;
    /**
     * Reset to 1 by every getData(), which loads the first page. Each show-more trigger adds one
     * more page.
     */
    int page = 0;
    /**
     * Counts replies from getData's listener since the last reset. onCancel shows the error state
     * and snackbar only when this is 1, so a failure that follows another reply stays quiet.
     * Spinner changes, refresh and the state button set it back to 0.
     */
    int execTime = 0;
    /**
     * Placeholder laid over the recycler until a reply arrives; both getData callbacks hide it and
     * every retry binds a new one.
     */
    SkeletonScreen skeleton;
    Spinner spinnerNot;
    ArrayAdapter<String> notAdapter;
    /**
     * Spinner labels; the selected index, 0 or 1, is the "typ" value sent with every notification
     * query.
     */
    List<String> listNot;
    /**
     * Set by the one-argument constructor or by onAttach; only the badge update uses it, while the
     * click handlers cast getActivity() instead.
     */
    MainActivity mainActivity;
    View view;

    public Notification() {

    }

    /**
     * The no-argument constructor leaves mainActivity to onAttach, as for a fragment recreated by
     * the system.
     */
    @SuppressLint("ValidFragment")
    public Notification(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_notification, container, false);

        // initView must run first, because initListener registers on the adapter, swipe layout and
        // state view that initView creates.
        initView();
        initListener();
        // A clickable root consumes touches on empty areas so they do not reach views behind the
        // fragment.
        view.setClickable(true);
        return view;
    }

    void initView() {
        dBase = new DBase(getActivity());
        rechargeBase = new DBase(getActivity());
        webBase = new DBase(getActivity());
        // The user's id is the idUser filter of every notification query and is also sent with the
        // recharge lookups.
        user = PrefApp.getUser(getActivity());

        recyclerView = view.findViewById(R.id.recycler_notif);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        swipeRefreshLayout = view.findViewById(R.id.swipe_notif);
        stateView = view.findViewById(R.id.status_page_notif);

        // Made once with empty text; onCancel fills in the message, colours and retry action
        // before showing it.
        snackbar = Snackbar.make(view.findViewById(R.id.root_notification), "", Snackbar.LENGTH_INDEFINITE);

        list = new ArrayList<>();
        // The adapter is given this list, and every later change to it is followed by a matching
        // notify call so the recycler stays in step.
        adapter = new AdapterNotification(getActivity(), list);
        recyclerView.setAdapter(adapter);

        skeleton = Skeleton.bind(recyclerView)
                .adapter(adapter)
                .load(R.layout.skeleton_state)
                .show();
        /**
         * spinner notif
         */
        spinnerNot = view.findViewById(R.id.spinnerNot);

        listNot = new ArrayList<>();
        listNot.add("Notifications");
        listNot.add("Info flash");

        notAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listNot);
        notAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerNot.setAdapter(notAdapter);

        // Android also reports the initial selection once the spinner is laid out. Each call
        // empties the list and resets page, error count and length, so the reload for the new typ
        // starts from page 1.
        spinnerNot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                list.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                execTime = 0;
                // Resets the requested length to one page of 10.
                dBase.setLength(10);
                getData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        /**
         * end spinner notif
         */
        page = page + 1;

        getData();

        // Opening this screen clears every notification the app has posted to the status bar.
        NotificationManager notificationManager =
                (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();


    }

    /**
     * Loads the first page into the list. A null snapshot is treated as an empty result: any
     * rows already shown are animated out before the empty state appears.
     */
    public void getData() {

        // Always page 1; show-more later increments from here, so any reload restarts paging.
        page = 1;
        stateView.hideStates();

        // Filters by the user's id and by the spinner's index as typ, for the given page.
        dBase.collection("TTN__NOTIF")
                .page(page)
                .child("idUser", user.getId())
                .child("typ", spinnerNot.getSelectedItemPosition())
                .addValueEventListner(new DBase.OnValueEventListenerWithTotal() {
                    @Override
                    public void onDataChange(DataSnap dataSnap, int total, int pages) {
                        execTime++;

                        // A page replaces the rows shown: the list is cleared when it arrives, so
                        // additems() marks every incoming row as added. An empty result keeps
                        // them for deletItem() to take out.
                        adapter.setLengthTotalItem(total);
                        skeleton.hide();

                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // Clears the change marks left from the previous reply so only this
                        // reply's rows are animated.
                        for (int i = 0; i < list.size(); i++)
                            list.get(i).setTypeChange(ModelNotif.CHANGE_NONE);

                        List<ModelNotif> list_buffer = new ArrayList<>();

                        if (dataSnap != null) {
                            stateView.hideStates();
                            list.clear();
                            adapter.notifyDataSetChanged();

                            // Each child snapshot is mapped to a ModelNotif and collected before
                            // the diff.
                            for (DataSnap dataSnapItem : dataSnap.getChildren()) {
                                ModelNotif newNotif = dataSnapItem.getValue(ModelNotif.class);
                                list_buffer.add(newNotif);
                            }
                            try {
                                Log.e("noifxfxfxf", "additems ");
                                // Exceptions from the diff are printed and dropped, leaving
                                // whatever rows were inserted before the failure.
                                additems(list_buffer);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (list.size() > 0) {
                            try {
                                deletItem(list_buffer);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stateView.displayState("search");
                                }
                            }, 1050);

                        } else {
                            // Nothing shown and nothing returned: the empty state appears at once.
                            stateView.displayState("search");
                        }
                    }

                    @Override
                    public void onCancel(String msgerr) {
                        execTime++;

                        skeleton.hide();

                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // Example: a refresh sets execTime to 0, its failure makes it 1 and the
                        // error state and snackbar appear. A further failure reply reaches 2 and
                        // only hides the placeholder and the refresh indicator.
                        if (execTime == 1) {
                            stateView.displayState("errbtn");
                            snackbar.setText("Erreur d'accées internet");
                            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                            snackbar.getView().setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
                            snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
                            // Retry dismisses the bar, lays a new placeholder over the recycler
                            // and reloads page 1.
                            snackbar.setAction("Réessayer", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                    skeleton = Skeleton.bind(recyclerView)
                                            .adapter(adapter)
                                            .load(R.layout.skeleton_state)
                                            .show();
                                    getData();
                                }
                            });
                            snackbar.show();
                        }

                    }

                });
    }

    /**
     * Replaces, position by position, each shown row that differs from new_items and marks it
     * updated, then adds missing rows and removes stale ones. new_items must have at least
     * list.size() entries; a shorter list makes get(i) throw IndexOutOfBoundsException to the
     * caller.
     */
    private void updateItems(List<ModelNotif> new_items) throws Exception {

        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).equals(new_items.get(i))) {
                list.set(i, new_items.get(i));
                list.get(i).setTypeChange(ModelNotif.CHANGE_UPDATED);
            }
        }

        adapter.notifyItemRangeChanged(0, list.size());
        additems(new_items);
        deletItem(new_items);
    }

    /**
     * Inserts each item of new_items that equals no shown row at its own index in new_items, sets
     * knock and the added mark, and counts it. list.add(i, ...) needs i no larger than
     * list.size(). This holds when the list starts empty, as after getData clears it: three new
     * items go to 0, 1 and 2 and the count is 3. Matching relies on ModelNotif.equals.
     */
    private void additems(List<ModelNotif> new_items) throws Exception {

        Log.e("WWXX", new_items.size() + "");
        int nm_new = 0;
        for (int i = 0; i < new_items.size(); i++) {
            boolean trouve = false;
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).equals(new_items.get(i))) {
                    trouve = true;
                    break;
                }
            }
            if (!trouve) {
                nm_new++;
                new_items.get(i).setKnock(true);
                new_items.get(i).setTypeChange(ModelNotif.CHANGE_ADDED);
                list.add(i, new_items.get(i));
                adapter.notifyItemInserted(i);
            }
        }

        // The unread badge is updated only while another screen is shown. The count includes 0, so
        // an all-known page still sets the badge text to "0".
        if (isHidden())
            mainActivity.addBadgeNotif("" + nm_new);

    }

    /**
     * Marks every shown row whose id matches no item of new_items as removed, sets knock and
     * rebinds it so the removal look shows. Those rows are taken out of the list 1000 ms later.
     * Ids are compared with ==.
     */
    private void deletItem(List<ModelNotif> new_items) throws Exception {

        List<Integer> list_buffer = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            boolean trouve = false;
            for (int j = 0; j < new_items.size(); j++) {
                if (list.get(i).getId() == new_items.get(j).getId()) {
                    trouve = true;
                    break;
                }
            }
            if (!trouve) {
                list_buffer.add(i);
            }
        }

        for (int i = 0; i < list_buffer.size(); i++) {
            list.get(list_buffer.get(i)).setKnock(true);
            list.get(list_buffer.get(i)).setTypeChange(ModelNotif.CHANGE_REMOVED);
            adapter.notifyItemChanged(list_buffer.get(i));
        }

        // Descending order keeps the positions valid while removing. For rows 1 and 3, row 3 goes
        // first; removing row 1 first would shift the other to index 2.
        Collections.sort(list_buffer, Collections.reverseOrder());

        final List<Integer> rang = new ArrayList<>(list_buffer);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < rang.size(); i++) {
                    list.remove(rang.get(i).intValue());
                    adapter.notifyItemRemoved(rang.get(i));
                }
            }
        }, 1000);
    }

    /**
     * Requests the current page with the same filters as getData and appends its rows instead of
     * diffing them. The show-more listener increments page before calling, and the error row's
     * retry calls again with the same page.
     */
    void getMoreData() {

        dBase.collection("TTN__NOTIF")
                .page(page)
                .child("idUser", user.getId())
                .child("typ", spinnerNot.getSelectedItemPosition())
                .addValueEventListner(new DBase.OnValueEventListenerWithTotal() {
                    @Override
                    public void onDataChange(DataSnap dataSnap, int total, int pages) {
                        // The page's rows go in after those already shown, where the show-more
                        // row was; what the adapter holds past its old count is new.
                        int start = list.size(), before = adapter.getItemCount();
                        if (dataSnap != null) {
                            for (DataSnap dataSnapItem : dataSnap.getChildren()) {
                                ModelNotif newNotif = dataSnapItem.getValue(ModelNotif.class);
                                list.add(newNotif);
                            }

                            // If the adapter counts one row past the list, as with 10 rows and a
                            // count of 11, position 10 is rebound. After 10 rows are added and the
                            // count reaches 21, positions 11 to 20 are inserted.
                            adapter.notifyItemRangeChanged(start, before - start);
                            adapter.notifyItemRangeInserted(before, adapter.getItemCount() - before);
                        } else {
                            // No rows came back, so only the positions past the list are rebound.
                            adapter.notifyItemRangeChanged(start, before - start);

                        }
                    }

                    @Override
                    public void onCancel(String msgerr) {
                        // Switches the adapter to its error row; page is not rolled back, so the
                        // retry asks for the same page again.
                        adapter.setErreur(true);
                    }
                });
    }

    void initListener() {

        adapter.onItemClickListner(new AdapterNotification.ItemClickListener() {
            @Override
            public void onItemClick(View currentView, final int position) {

                Intent i = new Intent(getActivity(), ChatActivity.class);
                i.putExtra("params", list.get(position));
                // Rows with a number and etats 1 go through the recharge check; all others open
                // ChatActivity with the intent built above.
                if (list.get(position).getNumero() != null && list.get(position).getEtats() == 1) {
                    // Single read for a recharge of this number by this user with etat 1.
                    rechargeBase.collection("TTN__RECHARGE")
                            .child("TTN__RECHARGE.tel", list.get(position).getNumero())
                            .child("TTN__RECHARGE.idUser", user.getId())
                            .child("TTN__RECHARGE.etat", 1)
                            .setOnSingleValueListener(new DBase.OnValueEventListener() {
                                @Override
                                public void onDataChange(DataSnap dataSnap) {
                                    // When no such recharge exists the web service decides what
                                    // happens; when one is found the chat opens.
                                    if (dataSnap == null) {

                                        webBase.webServer("https://erp.backend.example/web/?api=getMont&iduser=" + user.getId() + "&tel=" + list.get(position).getNumero(),
                                                50000,
                                                new DBase.ResponseListner() {
                                                    @Override
                                                    public void onCompliteListener(String response) {
                                                        String reponse = null;
                                                        try {
                                                            // Encoding to ISO-8859-1 turns each character into
                                                            // its single byte, and decoding as UTF-8 reads those
                                                            // bytes again. Text whose UTF-8 bytes were read as
                                                            // Latin-1 therefore comes back right, e.g. "Ã©"
                                                            // becomes "é".
                                                            reponse = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                                                            JSONObject object = new JSONObject(reponse);
                                                            // A missing master object or mon field throws
                                                            // JSONException, which is printed and leaves the
                                                            // screen as it was.
                                                            String mon = object.getJSONObject("master").getString("mon");
                                                            // "9999" and "ZZZZ" are sentinel values of "mon".
                                                            // Any other value is passed to confirmRecharge() as an amount.
                                                            if (mon.equals("9999")) {
                                                                ((MainActivity) getActivity()).askRecharge(list.get(position).getNumero());
                                                            } else if (!mon.equals("ZZZZ")) {
                                                                ((MainActivity) getActivity()).confirmRecharge(list.get(position).getNumero(), mon);
                                                            } else {
                                                                Intent i = new Intent(getActivity(), ChatActivity.class);
                                                                i.putExtra("params", list.get(position));
                                                                startActivity(i);
                                                            }

                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onErrorListener(String err) {
                                                    }
                                                });

                                    } else {

                                        Intent i = new Intent(getActivity(), ChatActivity.class);
                                        i.putExtra("params", list.get(position));
                                        startActivity(i);
                                    }
                                }

                                @Override
                                public void onCancel(String msgerr) {

                                }
                            });
                } else

                    startActivity(i);
            }

            @Override
            public void onItemLongClick(View v, int position) {
                // Copies the number when present, otherwise the iccid, through
                // MainActivity.copiex.
                String codeNum = list.get(position).getIccid();
                if (list.get(position).getNumero() != null)
                    codeNum = list.get(position).getNumero();
                ((MainActivity) getActivity()).copiex(codeNum);
                Toast.makeText(getContext(), codeNum + " copied", Toast.LENGTH_SHORT).show();
            }
        });

        adapter.addShowMoreItemListener(new AdapterStat.ShowMoreItemListener() {
            @Override
            public void showMoreItemAttached() {
                // After 200 ms the next page is requested; page is incremented before getMoreData
                // reads it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ++page;
                        getMoreData();
                    }
                }, 200);
            }
        });

        adapter.setOnErrorActionListener(new AdapterStat.OnErrorActionListener() {
            @Override
            public void onClick(View v) {
                // Clears the error row and requests the page that failed, since page was already
                // advanced.
                adapter.setErreur(false);
                getMoreData();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Full reset like a spinner change: empty list, page 1, error count 0 and length
                // 10.
                swipeRefreshLayout.setRefreshing(true);
                list.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                execTime = 0;
                dBase.setLength(10);
                getData();
            }
        });

        stateView.setOnStateButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skeleton = Skeleton.bind(recyclerView)
                        .adapter(adapter)
                        .load(R.layout.skeleton_state)
                        .show();
                // Resetting execTime lets a new failure show the error state and snackbar again.
                execTime = 0;
                getData();
            }
        });

    }


    /**
     * Opens the chat for the shown row with this id. The loop keeps the last match, and an id not
     * in the list does nothing.
     */
    public void startChat(int id) {

        int pos = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id)
                pos = i;
        }

        if (pos >= 0) {
            Intent i = new Intent(getActivity(), ChatActivity.class);
            i.putExtra("params", list.get(pos));
            startActivity(i);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MainActivity.
        mainActivity = (MainActivity) context;
        Log.e("notfication", "onAttach");
    }

}
