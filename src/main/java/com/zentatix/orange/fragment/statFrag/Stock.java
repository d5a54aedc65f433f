/*
 * Shows two counts for the user, read from a web request, for a period picked in a spinner or a
 * custom date range. A change of spinner item, either date, or a pull-to-refresh calls getData.
 * getData sends the spinner position and both date fields as query parameters and writes the "con"
 * and "ann" values of the reply's "master" object into two text views. The date fields start at
 * today and are shown only for the last spinner entry, though their values are sent with every
 * request.
 */
package com.zentatix.orange.fragment.statFrag;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.Users;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Stock extends Fragment {
    View view;
    Spinner spinnerPer;
    List<String> listPer;
    ArrayAdapter<String> perAdapter;
    SwipeRefreshLayout refq;
    private Users user;
    DBase dBase;
    TextView nbrcon,nbrann;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dBase=new DBase(getActivity());
        user= PrefApp.getUser(getActivity());
        view=inflater.inflate(R.layout.fragment_stock, container, false);
        spinnerPer=view.findViewById(R.id.spinnerPre);
        refq=view.findViewById(R.id.refq);
        nbrcon=view.findViewById(R.id.nbrcon);
        nbrann=view.findViewById(R.id.nbrann);

        view.setClickable(true);
        // The server receives the entry's position, not its label, so reordering these entries
        // changes what each request asks for.
        listPer =new ArrayList<>();
        listPer.add("Tout");
        listPer.add("Aujourd'hui");
        listPer.add("Hier");
        listPer.add("Cette Semaine");
        listPer.add("Ce Mois");
        listPer.add("Le mois dernier");
        listPer.add("Cette Année");
        listPer.add("Periode Spécifique");
        xfrom=view.findViewById(R.id.xfrom);
        pspec=view.findViewById(R.id.pspec);

        // TYPE_NULL keeps the soft keyboard from opening, so the dates are set only through the
        // picker dialogs.
        xfrom.setInputType(InputType.TYPE_NULL);
        xfrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pickerFrom is assigned further down; this reads it only when clicked, after
                // onCreateView has finished.
                pickerFrom.show();
            }
        });
        Calendar cldr = Calendar.getInstance();
        int day = cldr.get(Calendar.DAY_OF_MONTH);
        int month = cldr.get(Calendar.MONTH);
        int year = cldr.get(Calendar.YEAR);
        pickerTo = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Dates are written as year-month-day with zero-padded month and day.
                        // monthOfYear counts from 0, so month 0 and day 7 give "-01-07" after the
                        // year.
                        xto.setText(year + "-" +  String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth));
                        getData();
                    }
                }, year, month, day);
        pickerFrom = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        xfrom.setText(year + "-" +  String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth));
                        getData();
                    }
                }, year, month, day);
        xto=view.findViewById(R.id.xto);
        xto.setInputType(InputType.TYPE_NULL);
        xto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerTo.show();
            }
        });
        // Both fields start at the current date, so the custom range defaults to a single day.
        xfrom.setText(year + "-" +  String.format("%02d", (month + 1)) + "-" + String.format("%02d", day));
        xto.setText(year + "-" +  String.format("%02d", (month + 1)) + "-" + String.format("%02d", day));
        perAdapter=new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,listPer);
        perAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPer.setAdapter(perAdapter);
        refq.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                    refq.setRefreshing(true);
                    getData();
            }
        });
        // Index 1 is "Aujourd'hui", the default period.
        spinnerPer.setSelection(1);
        spinnerPer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The last entry is the custom date range
                if(position==7){
                    pspec.setVisibility(View.VISIBLE);
                }else{
                    pspec.setVisibility(View.GONE);
                }
                // Any selection sends a new request, including the one that only shows the range
                // fields.
                getData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }
    EditText xfrom;
    EditText xto;
    private View pspec;

    DatePickerDialog pickerFrom,pickerTo;
    private void getData(){
        // The timeout argument is 50000. From and to are sent as the raw field text even when the
        // custom period is not selected.
        dBase.webServer("https://erp.portal.example/web/?api=stockq&iduser="+user.getId() + "&period="+spinnerPer.getSelectedItemPosition()+
                "&from=" + xfrom.getText()+"&to="+xto.getText(),50000, new DBase.ResponseListner() {
            @Override
            public void onCompliteListener(String response) {
                try {
                    // Each character is re-encoded as an ISO-8859-1 byte and the bytes are decoded
                    // as UTF-8. This repairs text whose UTF-8 bytes were read one byte per
                    // character, so "Ã©" becomes "é".
                    String reponse= URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                    JSONObject object=new JSONObject(reponse);
                    JSONObject data=object.getJSONObject("master");
                    // getInt throws JSONException if "master" lacks either key, and then neither
                    // text view changes.
                    int con=data.getInt("con");
                    int ann=data.getInt("ann");
                    nbrcon.setText(""+con);
                    nbrann.setText(""+ann);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request leaves the previous counts on screen.
            @Override
            public void onErrorListener(String response) {

            }
        });
        // The refresh indicator is turned off right after webServer is called, not inside the
        // response callback.
        if(refq.isRefreshing()){
            refq.setRefreshing(false);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

}
