/*
 * Runs a prize wheel that each phone number can play once, inside the main activity. It switches
 * between an entry form (in0) and a wheel panel (in1) in one layout. The form looks the number up
 * in the TTN__LUCKYWHEEL collection; if there is no earlier play, init1 fetches the prize list and
 * a drawn position from the web server, and the start button spins the wheel to that position.
 * When the wheel stops, the play is pushed to the same collection and the prize is shown; the next
 * press leaves the wheel. init2 runs the same flow for a number handed in through pendingTel
 * before the view exists, and the shared flags canPlay and hasReachedTarget sequence every
 * callback.
 */
package com.zentatix.orange.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.DBase.DataSnap;
import com.zentatix.orange.LuckyWheeel.OnLuckyWheelReachTheTarget;
import com.zentatix.orange.LuckyWheeel.WheelItem;
import com.zentatix.orange.R;
import com.zentatix.orange.activity.MainActivity;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.ModelLW;
import com.zentatix.orange.model.Users;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuckyWheel extends Fragment {

    /**
     * Custom wheel view, looked up again each time init1 or init2 shows the wheel panel.
     */
    private com.zentatix.orange.LuckyWheeel.LuckyWheel wheel;
    View view;
    Button btn_valider;
    EditText lwtel;
    /**
     * One record reused for every play: onReachTarget overwrites all its fields before each push.
     */
    ModelLW pointage= new ModelLW();
    DBase dBase;
    Users user;
    List<WheelItem> wheelItems;
    TextView lwin;
    // when set, the wheel returns to the portability screen once played
    public boolean portabilityMode = false;
    // phone number to play directly when the view is created
    public String pendingTel=""
            ;
    /**
     * Set when the wheel stops on its target, which turns the start button from spin into leave;
     * only init0 clears it.
     */
    boolean hasReachedTarget = false;
    /**
     * Position drawn by the server, used as the rotation target and, counted from 1, to pick the
     * prize text.
     */
    int rnd = 0;
    /**
     * Lets a draw start at most once until init0 reopens the form; each path into init1 checks it
     * first.
     */
    private boolean canPlay=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dBase=new DBase(getContext());
        // The user id is sent with each draw request and stored with each play record.
        user = PrefApp.getUser(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 541 starts a draw directly, still subject to canPlay; any other result
        // brings the form back.
        if( resultCode==541){
            if(canPlay) {
                canPlay=false;
                init1();
            }
        }
        else{
            init0();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_lucky_wheel, container, false);
        // A preset number of exactly 8 characters skips the form; only the length is checked here,
        // not the leading digit the form requires.
        if(pendingTel.length()==8) {
            init2(pendingTel);
        }
        else{
            init0();
        }
        // A clickable root consumes touches so they do not fall through to views lying under this
        // fragment.
        view.setClickable(true);
        return view;
    }
    /**
     * Resets play state and shows the entry form; a finished play and a failed draw both come back
     * here.
     */
    private void init0()
    {
        hasReachedTarget = false;
        canPlay=true;
        // Cleared so a later view recreation does not start the preset number again.
        pendingTel=""
        ;
        // in1 is hidden before in0 is shown, and the walk also turns off clicks on the leaf views
        // under in1.
        hideTheChildren(view.findViewById(R.id.in1));
        showTheChildren(view.findViewById(R.id.in0));
        lwtel= view.findViewById(R.id.lwtel);
        btn_valider=view.findViewById(R.id.go);
        lwtel.setText("");
        lwtel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Accepts exactly 8 characters whose first is 2, 3, 4, 5 or 9: "20123456" enables
                // the button, while "10123456" or a 7-character entry greys it.
                if (charSequence.toString().length()==8  && "23459".indexOf(charSequence.toString().charAt(0))!=-1
                ) {
                    btn_valider.setEnabled(true);
                    btn_valider.setBackgroundColor(getResources().getColor(R.color.pink));
                }else
                {
                    btn_valider.setEnabled(false);
                    btn_valider.setBackgroundColor(getResources().getColor(R.color.gris));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard(getActivity());
                // Greyed during the lookup so repeated taps do not send several queries; after an
                // already-played result it stays grey until the text changes.
                btn_valider.setEnabled(false);
                btn_valider.setBackgroundColor(getResources().getColor(R.color.gris));
                // Matches a record with this tel and playd 1, so a non-null snap means the number
                // has played before.
                dBase.collection("TTN__LUCKYWHEEL").child("TTN__LUCKYWHEEL.tel", lwtel.getText().toString()).child("TTN__LUCKYWHEEL.playd", 1).setOnSingleValueListener(new DBase.OnValueEventListener() {
                    @Override
                    public void onDataChange(DataSnap snap) {
                        if (snap!=null)
                        {
                            Toast.makeText(getContext(),"\""+lwtel.getText().toString()+"\" a déja jouer",Toast.LENGTH_LONG).show();
                        }else
                        {
                            // Both branches start the same draw; init1 itself reads
                            // portabilityMode to choose seq.
                            if(user.getSelfi()==1&&portabilityMode) {
                                // porta
                                if(canPlay) { canPlay=false;
                                    init1();
                                }
                            }else {
                                // roue
                                if(canPlay) { canPlay=false;
                                    init1();
                                }
                            }
                        }

                    }

                    @Override
                    public void onCancel(String error) {
                        Toast.makeText(getContext(),"Erreur d'accées internet",Toast.LENGTH_LONG).show();
                        // Re-enabled only on a failed lookup so the same number can be retried.
                        btn_valider.setEnabled(true);
                        btn_valider.setBackgroundColor(getResources().getColor(R.color.pink));
                    }
                });
            }
        });
    }

    /**
     * Depth-first: children are hidden before their parent, and only non-group views lose their
     * clickable flag.
     */
    private void hideTheChildren(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                hideTheChildren(vg.getChildAt(i));
            }
            view.setVisibility(View.GONE);
        } else {
            view.setClickable(false);
            view.setVisibility(View.GONE);

        }
    }

    /**
     * Mirror of hideTheChildren: leaves become clickable again, and groups are shown after their
     * children.
     */
    private void showTheChildren(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                showTheChildren(vg.getChildAt(i));
            }
            view.setVisibility(View.VISIBLE);
        } else {
            view.setClickable(true);
            view.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Draw for a number from pendingTel: like init1, but always requests seq 0, records the tel
     * argument instead of the form field, and on leaving switches to the Vente fragment.
     */
    public void init2(String tel)
    {
        // Cleared at once so the next onCreateView shows the form instead of replaying this
        // number.
        pendingTel ="";
        hideTheChildren(view.findViewById(R.id.in0));
        showTheChildren(view.findViewById(R.id.in1));
        wheel = view.findViewById(R.id.lwv);
        lwin=view.findViewById(R.id.lwin);
        // A single blank item gives the wheel something to draw until the server's list replaces
        // it.
        generateWheelItems();
        wheel.addWheelItems(wheelItems);
        wheel.setTarget(0);
        lwin.setText("");
        wheel.addWheelItems(wheelItems);

        dBase.webServer("https://erp.shop.example/web/?api=random&seq=" + 0 + "&iduser=" + user.getId(), 50000, new DBase.ResponseListner() {
            @Override
            public void onCompliteListener(String response) {
                String reponse = null;
                try {
                    // Encodes each character as its ISO-8859-1 byte and decodes those bytes as
                    // UTF-8, repairing a reply whose UTF-8 bytes were read one per character, so
                    // the two characters Ã© become é.
                    reponse = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                    // Expected shape is {"master": {"rcd": [labels], "rnd": position}}; a missing
                    // key throws JSONException, which is only printed, leaving the placeholder
                    // wheel and no new start handler.
                    JSONObject object=(new JSONObject(reponse)).getJSONObject("master");
                    generateWheelItems(object.getJSONArray("rcd"));
                    rnd=object.getInt("rnd");
                    wheel.addWheelItems(wheelItems);
                    wheel.setTarget(0);
                    wheel = view.findViewById(R.id.lwv);
                    lwin = view.findViewById(R.id.lwin);
                    lwin.setText("");
                    Button btnStart = view.findViewById(R.id.start);
                    btnStart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The first press spins to rnd; once the target is reached, the next
                            // press leaves the wheel.
                            if (!hasReachedTarget) {
                                wheel.rotateWheelTo(getRandomIndex());
                            } else {
                                ((MainActivity)getActivity()).hideFragment("Roue de chance");
                                ((MainActivity)getActivity()).changeTheme(R.color.colorPrimary, R.color.colorPrimaryDark);
                                ((MainActivity)getActivity()).showFragment("Vente", false);
                                init0();
                            }
                        }
                    });
                    wheel.setLuckyWheelReachTheTarget(new OnLuckyWheelReachTheTarget() {
                        @Override
                        public void onReachTarget() {
                            hasReachedTarget = true;
                            pointage.setTimestamp(new Date().getTime());
                            pointage.setId_user(user.getId());
                            pointage.setTel(tel);
                            pointage.setPlayd(1);
                            // The prize index is rnd-1, with rnd 0 wrapping to the last item: with
                            // 6 items, rnd 4 gives index 3 and rnd 0 gives index 5.
                            pointage.setWin(wheelItems.get((rnd-1<0? wheelItems.size():rnd  )-1).text);
                            // The prize text is shown only after the push succeeds; on failure the
                            // user sees just a toast.
                            dBase.collection("TTN__LUCKYWHEEL").push(pointage, new DBase.SetValueListener() {
                                @Override
                                public void onSucces(String key) {
                                    lwin.setText("Vous avez gagné "+wheelItems.get((rnd-1<0? wheelItems.size():rnd  )-1).text);
                                }

                                @Override
                                public void onFailed(String key) {
                                    Toast.makeText(getActivity(),"Fail",Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onErrorListener(String response) {
                // No draw: the wheel cannot turn, so the form comes back.
                Toast.makeText(getActivity(),"Erreur d'accées internet",Toast.LENGTH_LONG).show();
                init0();
            }
        });
    }
    /**
     * Draw started from the form or from onActivityResult; seq follows portabilityMode, and the
     * recorded tel is read from the form field.
     */
    private void init1()
    {
        hideTheChildren(view.findViewById(R.id.in0));
        showTheChildren(view.findViewById(R.id.in1));
        wheel = view.findViewById(R.id.lwv);
        lwin=view.findViewById(R.id.lwin);
        generateWheelItems();
        wheel.addWheelItems(wheelItems);
        wheel.setTarget(0);
        lwin.setText("");
        wheel.addWheelItems(wheelItems);

        // seq is 1 in portability mode and 0 otherwise, and is sent with the draw request.
        int seq = (portabilityMode?1:0);

        dBase.webServer("https://erp.shop.example/web/?api=random&seq=" + seq + "&iduser=" + user.getId(), 50000, new DBase.ResponseListner() {
            @Override
            public void onCompliteListener(String response) {
                String reponse = null;
                try {
                    reponse = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                    JSONObject object=(new JSONObject(reponse)).getJSONObject("master");
                    generateWheelItems(object.getJSONArray("rcd"));
                    rnd=object.getInt("rnd");
                    wheel.addWheelItems(wheelItems);
                    wheel.setTarget(0);
                    wheel = view.findViewById(R.id.lwv);
                    lwin = view.findViewById(R.id.lwin);
                    lwin.setText("");
                    Button btnStart = view.findViewById(R.id.start);
                    btnStart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (!hasReachedTarget) {
                                wheel.rotateWheelTo(getRandomIndex());
                            } else {
                                // In portability mode the wheel hands back to the Portabilitie
                                // fragment and clears the mode; otherwise it only reopens the form
                                // in place.
                                if(portabilityMode)
                                {
                                 // revenir portabilibi
                                    ((MainActivity)getActivity()).hideFragment("Roue de chance");
                                    ((MainActivity)getActivity()).changeTheme(R.color.colorPrimary, R.color.colorPrimaryDark);
                                    ((MainActivity)getActivity()).showFragment("Portabilitie", false);
                                    portabilityMode=false;
                                }
                                init0();
                            }
                        }
                    });
                    wheel.setLuckyWheelReachTheTarget(new OnLuckyWheelReachTheTarget() {
                        @Override
                        public void onReachTarget() {
                            hasReachedTarget = true;
                            pointage.setTimestamp(new Date().getTime());
                            pointage.setId_user(user.getId());
                            // The form field is hidden during the spin, so this is the text it
                            // held when the form was last shown.
                            pointage.setTel(lwtel.getText().toString());
                            pointage.setPlayd(1);
                            pointage.setWin(wheelItems.get((rnd-1<0? wheelItems.size():rnd  )-1).text);
                            dBase.collection("TTN__LUCKYWHEEL").push(pointage, new DBase.SetValueListener() {
                                @Override
                                public void onSucces(String key) {
                                    lwin.setText("Vous avez gagné "+wheelItems.get((rnd-1<0? wheelItems.size():rnd  )-1).text);
                                }

                                @Override
                                public void onFailed(String key) {
                                    Toast.makeText(getActivity(),"Fail",Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onErrorListener(String response) {
                // No draw: the wheel cannot turn, so the form comes back.
                Toast.makeText(getActivity(),"Erreur d'accées internet",Toast.LENGTH_LONG).show();
                init0();
            }
        });
    }



    /**
     * The outcome is the server's draw, not a local random pick, so the wheel always lands where
     * rnd says.
     */
    private int getRandomIndex() {
        return rnd;
    }

    /**
     * Placeholder list with one unlabeled slot, used before the server reply arrives.
     */
    private void generateWheelItems() {
        wheelItems = new ArrayList<>();
        wheelItems.add(new WheelItem(getResources().getColor(R.color .whel1),""));
    }

    /**
     * Even indices get colour whel1 and odd ones whel2, so neighbouring slots alternate; each
     * element is turned into its string form, so numeric entries also become labels.
     */
    private void generateWheelItems(JSONArray jsonArray) {
        wheelItems = new ArrayList<>();
        try {
            for(int i=0;i<jsonArray.length();i++) {
                if (i % 2 == 0) {
                    wheelItems.add(new WheelItem(getResources().getColor(R.color .whel1), "" + jsonArray.get(i)));
                } else {
                    wheelItems.add(new WheelItem(getResources().getColor(R.color .whel2), "" + jsonArray.get(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void hideSoftKeyboard(Activity activity)
    {
    }

}
