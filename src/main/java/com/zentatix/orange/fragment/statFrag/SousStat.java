/*
 * Lists a user's records from DBase page by page in a RecyclerView, with a skeleton placeholder on
 * the first load, pull-to-refresh and a show-more row at the end of the list. The page counter is
 * shared between the two loaders. getData loads the current page and serves the first load,
 * refresh and retry. getMoreData loads the next page once the adapter reports its show-more row on
 * screen. Both split each record's data string on ":#:" into a ModelStat whose text depends on the
 * first letter of its type, append it to the shared list and tell the adapter which rows changed.
 */
package com.zentatix.orange.fragment.statFrag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.DBase.DataSnap;
import com.zentatix.orange.R;
import com.zentatix.orange.UIView.StateView;
import com.zentatix.orange.adapter.AdapterStat;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.ModelStat;
import com.zentatix.orange.model.Users;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class SousStat extends Fragment {

    SwipeRefreshLayout swipeRefreshLayout;
    View view;
    DBase dBase;
    Users user;
    RecyclerView recyclerView;
    List<ModelStat> list;
    AdapterStat adapter;
    SkeletonScreen skeleton;
    /**
     * Page number last requested: 0 until onCreateView raises it to 1 for the first load, and
     * reset to 1 on refresh.
     */
    int page=0;
    public StateView stateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view=inflater.inflate(R.layout.fragment_sous_stat, container, false);
        stateView=view.findViewById(R.id.status_page_sous);
        swipeRefreshLayout =view.findViewById(R.id.swipe_sous_stat);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.startcolor),getResources().getColor(R.color.centercolor),getResources().getColor(R.color.endcolor));
        user=PrefApp.getUser(getActivity());
        dBase=new DBase(getActivity());
        recyclerView=view.findViewById(R.id.sous_recycler);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL ,false));
        list=new ArrayList<>();

        adapter=new AdapterStat(getActivity(),list);

        recyclerView.setAdapter(adapter);
        adapter.addShowMoreItemListener(new AdapterStat.ShowMoreItemListener() {
            @Override
            public void showMoreItemAttached() {
                // The page bump and request run on the main thread 200 ms later rather than inside
                // the adapter's attach callback.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page++;
                        getMoreData();
                    }
                },200);


            }
        });
        // The skeleton covers the list until the first response or error calls skeleton.hide().
        skeleton= Skeleton.bind(recyclerView).adapter(adapter).load(R.layout.skeleton_state).show();
        page++;
        getData();


        adapter.setOnErrorActionListener(new AdapterStat.OnErrorActionListener() {
            @Override
            public void onClick(View v) {
                // Retries a failed getMoreData: the error flag is cleared and the same page is
                // asked for again, since page is not advanced here.
                adapter.setErreur(false);
                getMoreData();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // Clearing the list and notifying first keeps old rows from mixing with page 1
                // when it arrives.
                list.clear();
                adapter.notifyDataSetChanged();
                page=1;
                getData();
            }
        });
        stateView.setOnStateButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh skeleton is bound because the failed request hid the previous one. Page
                // keeps its value, so the page that failed is requested again.
                skeleton = Skeleton.bind(recyclerView).adapter(adapter).load(R.layout.skeleton_state).show();

                getData();
            }
        });
        view.setClickable(true);
        return view;
    }
    public void getData(){
        // Does nothing before onCreateView has set stateView, and with it dBase and user.
        if(stateView!=null){
            stateView.hideStates();
            dBase.childx(user.getId()).page(page).setOnSinglxeValueListener(new DBase.OnValueEventListenerWithTotal() {
                @Override
                public void onDataChange(DataSnap snap,int lengthTotal,int pages) {
                    // The page's rows go in after those already shown, where the show-more row
                    // was; what the adapter holds past its old count is new.
                    int start = list.size(), before = adapter.getItemCount();
                    // The server's total count goes to the adapter with every page.
                    adapter.setLengthTotalItem(lengthTotal);
                    skeleton.hide();
                    if(swipeRefreshLayout.isRefreshing()){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if(snap!=null) {

                        // Each child's "data" string holds ":#:"-separated fields. For a type
                        // starting with 'V', "a:#:b:#:c:#:d:#:NULL:#:e" gives ICCD a, CIN b, SIM
                        // c, Type d, no Offre line and Numéro e. A type starting with 'R' reads
                        // Tel and Cadeau from the first two fields, and any other type reads ICCD
                        // and CIN.
                        for (DataSnap data : snap.getChildren()) {
                            try {
                                if (data.getValue().get("type").toString().charAt(0) == 'V') {
                                    list.add(new ModelStat(new Date((long) data.getValue().get("date")), data.getValue().get("type") + "", "ICCD: " + data.getValue().get("data").toString().split(":#:")[0] + "\nCIN: " + data.getValue().get("data").toString().split(":#:")[1]
                                            + "\nSIM: " + data.getValue().get("data").toString().split(":#:")[2] + "\nType: " + data.getValue().get("data").toString().split(":#:")[3] + (data.getValue().get("data").toString().split(":#:")[4].equals("NULL") ? "" : "\nOffre: " + data.getValue().get("data").toString().split(":#:")[4])+ (data.getValue().get("data").toString().split(":#:")[5].equals("NULL") ? "" : "\nNuméro: " + data.getValue().get("data").toString().split(":#:")[5]), (int) data.getValue().get("etat"), false));
                                } else if (data.getValue().get("type").toString().charAt(0) == 'R') {
                                    list.add(new ModelStat(new Date((long) data.getValue().get("date")), data.getValue().get("type") + "", "Tel: " + data.getValue().get("data").toString().split(":#:")[0] + "\nCadeau: " + data.getValue().get("data").toString().split(":#:")[1]
                                            , (int) data.getValue().get("etat"), false));
                                } else {
                                    list.add(new ModelStat(new Date((long) data.getValue().get("date")), data.getValue().get("type") + "", "ICCD: " + data.getValue().get("data").toString().split(":#:")[0] + "\nCIN: " + data.getValue().get("data").toString().split(":#:")[1]
                                            , (int) data.getValue().get("etat"), false));
                                }
                            } catch (JSONException e) {
                                // A JSONException drops only this record; the loop goes on with
                                // the next one.
                                e.printStackTrace();
                            }
                        }
                        // Worked example: with 10 rows shown and an adapter count of, say, 11,
                        // adding 5 rows gives notifyItemRangeChanged(10, 1) for the former
                        // show-more row and notifyItemRangeInserted(11, 5) for the new rows.
                        adapter.notifyItemRangeChanged(start, before - start);
                        adapter.notifyItemRangeInserted(before, adapter.getItemCount() - before);
                    }else{
                        // On this path a null snapshot shows the "search" state instead of rows.
                        stateView.displayState("search");

                    }
                }

                @Override
                public void onCancel(String error) {
                    skeleton.hide();
                    if(swipeRefreshLayout.isRefreshing()){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // The "errbtn" state's button calls getData again through the listener set in
                    // onCreateView.
                    stateView.displayState("errbtn");
                }
            });
        }
    }
    /**
     * Loads the current page without touching the skeleton, the refresh indicator or stateView;
     * failures are reported inside the list through the adapter instead.
     */
    private void getMoreData(){
        dBase.childx(user.getId()).page(page).setOnSinglxeValueListener(new DBase.OnValueEventListener() {
            @Override
            public void onDataChange(DataSnap snap) {
                int start = list.size(), before = adapter.getItemCount();
                if(snap!=null) {

                    for (DataSnap data : snap.getChildren()) {
                        try {
                            if (data.getValue().get("type").toString().charAt(0) == 'V') {
                                list.add(new ModelStat(new Date((long) data.getValue().get("date")), data.getValue().get("type") + "", "ICCD: " + data.getValue().get("data").toString().split(":#:")[0] + "\nCIN: " + data.getValue().get("data").toString().split(":#:")[1]
                                        + "\nSIM: " + data.getValue().get("data").toString().split(":#:")[2] + "\nType: " + data.getValue().get("data").toString().split(":#:")[3] + (data.getValue().get("data").toString().split(":#:")[4].equals("NULL") ? "" : "\nOffre: " + data.getValue().get("data").toString().split(":#:")[4])+ (data.getValue().get("data").toString().split(":#:")[5].equals("NULL") ? "" : "\nNuméro: " + data.getValue().get("data").toString().split(":#:")[5]), (int) data.getValue().get("etat"), false));
                            } else if (data.getValue().get("type").toString().charAt(0) == 'R') {
                                list.add(new ModelStat(new Date((long) data.getValue().get("date")), data.getValue().get("type") + "", "Tel: " + data.getValue().get("data").toString().split(":#:")[0] + "\nCadeau: " + data.getValue().get("data").toString().split(":#:")[1]
                                        , (int) data.getValue().get("etat"), false));
                            } else {
                                list.add(new ModelStat(new Date((long) data.getValue().get("date")), data.getValue().get("type") + "", "ICCD: " + data.getValue().get("data").toString().split(":#:")[0] + "\nCIN: " + data.getValue().get("data").toString().split(":#:")[1]
                                        , (int) data.getValue().get("etat"), false));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.notifyItemRangeChanged(start, before - start);
                    adapter.notifyItemRangeInserted(before, adapter.getItemCount() - before);
                }else{
                    // On a null snapshot nothing was added: the show-more row is drawn again.
                    adapter.notifyItemRangeChanged(start, before - start);

                }


            }

            @Override
            public void onCancel(String error) {
                // Sets the adapter's error flag. Its error action, set in onCreateView, clears the
                // flag and runs this method again.
                adapter.setErreur(true);

            }
        });
    }
}
