/*
 * Dials a recharge code built from the entered number, the amount and the recharge code stored in
 * PrefApp, then reports the recharge to MainActivity through saveRecharge. onCreateView wires
 * everything: the recharge button opens CodeRechargeDialog, whose OK hides the warning card. The
 * call button validates the fields and checks for a stored code and the CALL_PHONE permission
 * before dialing. A missing permission is requested, and onRequestPermissionsResult dials once it
 * is granted. With no stored code the warning card blinks instead.
 */
package com.zentatix.orange.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zentatix.orange.R;
import com.zentatix.orange.UIView.CodeRechargeDialog;
import com.zentatix.orange.activity.MainActivity;
import com.zentatix.orange.data.PrefApp;

public class RechargeFragment extends Fragment {

    Button btn_recharge, img_call;
    View view;
    EditText edit_montant, edit_num;
    CardView cardView;
    CodeRechargeDialog rechargeDialog;
    /**
     * Used to check that some activity can handle the call intent before dialing.
     */
    PackageManager packageManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_recharge, container, false);

        rechargeDialog = new CodeRechargeDialog(getActivity());
        packageManager = getActivity().getPackageManager();
        btn_recharge = view.findViewById(R.id.btn_recharge_recharge);
        img_call = view.findViewById(R.id.img_recharge_call);
        edit_montant = view.findViewById(R.id.edit_recharge_montant);
        edit_num = view.findViewById(R.id.edit_recharge_num);

        cardView = view.findViewById(R.id.card_attention_recharge);
        // The warning card shows only while no recharge code is stored.
        cardView.setVisibility(PrefApp.getCoderecharge(getActivity()).isEmpty() ? View.VISIBLE : View.GONE);

        btn_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rechargeDialog.show();
            }
        });

        rechargeDialog.setOnValidOkClickListner(new CodeRechargeDialog.OnValidOkListner() {
            @Override
            public void onClick(View v) {
                // OK in the dialog hides the card without reading PrefApp again.
                cardView.setVisibility(View.GONE);
            }
        });

        img_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks in order: both fields filled, then a stored code, then the CALL_PHONE
                // permission; each failure stops there.
                if (verif())
                    if (!PrefApp.getCoderecharge(getActivity()).isEmpty()) {

                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                            // For number 12345678, amount 500 and stored code 9876 this gives
                            // "*132*12345678*500*9876#".
                            String code = "*132*" + edit_num.getText().toString() + "*" + edit_montant.getText().toString() + "*" + PrefApp.getCoderecharge(getActivity()) + "#";

                            // Uri.fromParts encodes the '#' so it reaches the dialer as part of
                            // the number instead of being read as a URI fragment.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", code, null));

                            // With no activity to take the intent, nothing is dialed and
                            // saveRecharge is not called.
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent);
                                ((MainActivity) getActivity()).saveRecharge(edit_num.getText().toString(), edit_montant.getText().toString());
                            }

                        } else {
                            // Request code 222 is matched in onRequestPermissionsResult, which
                            // repeats the dial.
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 222);
                        }
                    } else {

                        // blink the warning card between yellow and red
                        cardView.setCardBackgroundColor(getResources().getColor(R.color.yellow));
                        // Timing: yellow now, red at 400 ms, yellow at 800 ms and red at 1200 ms,
                        // where the card stays.
                        Runnable runRed = new Runnable() {
                            @Override
                            public void run() {

                                cardView.setCardBackgroundColor(getResources().getColor(R.color.yellow));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardView.setCardBackgroundColor(getResources().getColor(android.R.color.holo_red_light));

                                    }
                                }, 400);
                            }
                        };

                        Runnable runRedLight = new Runnable() {
                            @Override
                            public void run() {
                                cardView.setCardBackgroundColor(getResources().getColor(android.R.color.holo_red_light));

                                new Handler().postDelayed(runRed, 400);

                            }
                        };

                        new Handler().postDelayed(runRedLight, 400);

                    }
            }
        });

        view.setClickable(true);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 222) {
            // Only the first result is read because one permission is asked for; an empty array
            // means the request was interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After 500 ms the dial string is rebuilt from the fields as they are then,
                // without running verif again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        String code = "*132*" + edit_num.getText().toString() + "*" + edit_montant.getText().toString() + "*" + PrefApp.getCoderecharge(getActivity()) + "#";

                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.fromParts("tel", code, null));
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent);
                            ((MainActivity) getActivity()).saveRecharge(edit_num.getText().toString(), edit_montant.getText().toString());
                        }

                    }
                }, 500);
            }
        }
    }

    /**
     * Returns true only when both fields are non-empty. The amount is checked first, so at most
     * one field gets an error per tap. Spaces count as content.
     */
    private boolean verif() {

        if (edit_montant.getText().toString().isEmpty())
            edit_montant.setError("chanmp vide !");
        else if (edit_num.getText().toString().isEmpty())
            edit_num.setError("chanmp vide !");
        else return true;


        return false;
    }


}
