/*
 * Shows a welcome greeting with the stored user's name and lets a host swap it for a status view.
 * The fragment starts in the loading state. The host then calls hideState to reveal the greeting
 * or displayState to show a status, and registers an OnRetryClickListener that the status view's
 * button triggers.
 */
package com.zentatix.orange.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.orange.R;
import com.zentatix.orange.UIView.StateView;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.Users;

public class WelcomeFragment extends Fragment {
    Users user;
    View view;
    OnRetryClickListener mOnRetryClickListener;
    StateView stateView;
    LinearLayout linewelcom;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        user=PrefApp.getUser(getContext());
        view=inflater.inflate(R.layout.fragment_welcome, container, false);
        linewelcom=view.findViewById(R.id.line_welcome);
        TextView textview=view.findViewById(R.id.textView3);
        textview.setText("Bienvenu\n"+user.getNom());
        stateView=view.findViewById(R.id.status_page_welcome);
        // Content starts hidden behind the loading indicator until the host calls hideState or
        // displayState.
        loadingState();
        stateView.setOnStateButtonClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener the button does nothing and the current state
                // stays on screen.
                if(mOnRetryClickListener!=null){
                    loadingState();
                    mOnRetryClickListener.onClick();
                }
            }
        });
        // A clickable root consumes taps, so they do not reach views beneath this fragment.
        view.setClickable(true);
        return view;
    }
    public void displayState(String state){
        stateView.displayState(state);
        // The greeting block is visible only after hideState; both other state methods hide it.
        linewelcom.setVisibility(View.GONE);
    }
    public void hideState(){
        stateView.hideStates();
        linewelcom.setVisibility(View.VISIBLE);
    }
    public void loadingState(){
        stateView.displayLoadingState();
        linewelcom.setVisibility(View.GONE);
    }
    public void setOnretryClickListener(OnRetryClickListener mOnRetryClickListener){
        this.mOnRetryClickListener=mOnRetryClickListener;
    }
    public interface OnRetryClickListener{
       void onClick();
    };
}
