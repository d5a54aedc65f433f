/*
 * Runs a request form in which an agent enters an 18-character ICCID and an identity number
 * (8-digit CIN or passport, chosen by radio button), photographs six documents, picks a SIM type
 * and an offer, and sends it all to the server. Typing or scanning a full ICCID calls a lookup
 * service whose answer fixes the SIM type and loads the matching offer list through getxoffre.
 * Each requirement is mirrored in a checkbox, and checkForm enables the send button only while all
 * eight boxes are checked. Camera results arrive in onActivityResult by request code and are kept
 * as File fields. On send, the two ID sides are merged into one JPEG, five files are uploaded, and
 * the returned names plus the form values are pushed as one ModelPortab record. reset clears the
 * form after a successful send or a confirmed pull-to-refresh.
 */
package com.zentatix.orange.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.R;
import com.zentatix.orange.UIView.AppDialog;
import com.zentatix.orange.activity.CameraScanner;
import com.zentatix.orange.activity.MainActivity;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.helper.AwesomeBarCode;
import com.zentatix.orange.model.ModelPortab;
import com.zentatix.orange.model.Users;
import com.zentatix.orange.uploader.UploadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portabilitie extends Fragment {
    View view;
    AppDialog alertDialog;
    String TAG = "vente fragment";
    SwipeRefreshLayout swipeRefreshLayout;
    Button btn_valider;
    Snackbar snackbar;

    ImageView img_bar_scanner;

    EditText edit_iccd;
    EditText edit_cinx;
    Spinner spinnerSim;
    Spinner spinnerOffre;
    ImageView img_contrat;
    ImageView img_rio;
    ImageView img_numtel;
    ImageView img_mondat;

    ImageView img_bar_scanner_cinx;

    /**
     * Each box records one requirement: ICCID confirmed by the server, both ID sides captured,
     * identity number valid, four document photos taken, and a non-empty offer list. checkForm
     * reads all eight of them.
     */
    CheckBox checkiccd;
    CheckBox check_cin;
    CheckBox check_cinx;
    CheckBox check_contrat;
    CheckBox check_rio;
    CheckBox check_numtel;
    CheckBox check_mondat;
    CheckBox check_sim;
    Button btn_recto;
    Button btn_verso;
    RadioGroup rgq;
    AppDialog appDialog;
    DBase dBase;
    LinearLayout lineOffre;
    AppDialog infoDialog;
    ImageView btn_info;
    /**
     * Each File stays null until its capture returns RESULT_OK in onActivityResult, and reset sets
     * it back to null. The send button relies on the checkboxes rather than on these fields.
     */
    File imgBitRecto;
    File imgBitVerso;

    File imgBitContrat;
    File imgBitRio;
    File imgBitNumTel;
    File imgBitMondat;
    Users user;
    /**
     * offreAdapter is whichever of offreAdapterp (preactivated list) or offreAdapterb (blank list)
     * is currently on spinnerOffre; check_sim is derived from whether it has entries.
     */
    ArrayAdapter<String> simAdapter;
    ArrayAdapter<String> offreAdapter;
    ArrayAdapter<String> typeAdapter;
    ArrayAdapter<String> offreAdapterp;
    ArrayAdapter<String> offreAdapterb;

    /**
     * listSim holds two fixed entries whose positions 0 and 1 the code tests directly. listOffreb
     * and listOffrep are rebuilt on every getxoffre response, and the send handler reads the offer
     * name from them by spinner position, so they must stay aligned with their adapters.
     */
    List<String> listSim;
    List<String> listOffre;
    List<String> listOffreb;
    List<String> listOffrep;
    /**
     * spos is the preactivated-offer position chosen after an ICCID lookup; the SIM spinner
     * listener reselects it whenever position 0 is picked again.
     */
    int spos = 0;
    /**
     * scannerId is the id of the scanner icon last tapped. initLayout uses it to decide which field
     * receives the scan.
     */
    int scannerId = 0;

    /**
     * Distinct request codes let onActivityResult tell the six camera captures apart; each button
     * passes one of them to startActivityForResult.
     */
    static int RESULT_RECTO = 40;
    static int RESULT_VERSO = 41;

    static int RESULT_CONTRAT = 42;
    static int RESULT_RIO = 43;
    static int RESULT_NUMTEL = 44;
    static int RESULT_MONDAT = 45;
    /**
     * A single instance is reused for every send, and each send overwrites all of its fields
     * before the push.
     */
    ModelPortab modelPortab = new ModelPortab();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment instance survives configuration changes, so captured files and
        // other fields outlive the recreated view, while onCreateView rebuilds the widgets.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_portabilitie, container, false);
        initView();
        initListnerView();
        // A clickable root consumes touches, so taps on empty areas do not reach views underneath
        // this fragment.
        view.setClickable(true);
        return view;
    }

    void initView() {
        // user and dBase must be set before the getxoffre call at the end of this method, which
        // builds its request from both.
        user = PrefApp.getUser(getActivity());
        dBase = new DBase(getActivity());
        spinnerOffre = view.findViewById(R.id.spinnerOffre_p);
        lineOffre = view.findViewById(R.id.lineoffre_p);
        spinnerSim = view.findViewById(R.id.spinnerSim_p);
        img_bar_scanner = view.findViewById(R.id.img_bar_scanner_portab);
        img_bar_scanner_cinx = view.findViewById(R.id.img_bar_scanner_cinx_portab);
        btn_recto = view.findViewById(R.id.btn_recto_portab);
        btn_verso = view.findViewById(R.id.vtn_verso_portab);
        rgq = view.findViewById(R.id.rgqp);
        check_cin = view.findViewById(R.id.check_cin_portab);
        checkiccd = view.findViewById(R.id.check_iccd_portab);
        check_cinx = view.findViewById(R.id.check_cinx_portab);
        check_sim = view.findViewById(R.id.check_sim_portab);
        check_rio = view.findViewById(R.id.check_rio);
        check_numtel = view.findViewById(R.id.check_numtel);
        check_mondat = view.findViewById(R.id.check_mondat);
        btn_info = view.findViewById(R.id.infox);

        check_contrat = view.findViewById(R.id.check_contrat_portab);
        edit_iccd = view.findViewById(R.id.edit_iccd_portab);
        edit_cinx = view.findViewById(R.id.edit_cinx_portab);

        img_contrat = view.findViewById(R.id.img_contrat);
        img_rio = view.findViewById(R.id.img_rio);
        img_numtel = view.findViewById(R.id.img_numtel);
        img_mondat = view.findViewById(R.id.img_mondat);

        // Switching between CIN and passport re-checks the text already typed under the new rule,
        // so check_cinx never reflects the previous document type.
        rgq.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId==R.id.cinqp) {
                    check_cinx.setChecked(edit_cinx.getText().toString().length() == 8 && edit_cinx.getText().toString().matches("[0-9]+"));
                } else if (checkedId==R.id.passqp){
                    check_cinx.setChecked(edit_cinx.getText().toString().length() >= 4 );
                }
                checkForm();
            }
        });
        swipeRefreshLayout = view.findViewById(R.id.swipe_portabilite);
        btn_valider = view.findViewById(R.id.btn_valid_envoy);

        // Confirmation shown on pull-to-refresh. Both buttons stop the refresh spinner, because
        // the swipe gesture leaves it running until told otherwise.
        alertDialog = new AppDialog(getActivity())
                .setMessage("Remise à zero ?")
                .setOnPositiveClickLietener(new AppDialog.OnPositiveClickLietener() {
                    @Override
                    public void onClick(View view) {
                        reset();
                        alertDialog.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                })
                .setOnNegativeClickLietener(new AppDialog.OnNegativeClickLietener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        infoDialog = new AppDialog(getActivity())
                .setMessage("Tuntel:\t*146#\nOoredoo:\t*177*1#\nLycamobile:\t*132#\nOrange:\t*123#", Gravity.LEFT)
                .setOnPositiveClickLietener(new AppDialog.OnPositiveClickLietener() {
                    @Override
                    public void onClick(View view) {
                        infoDialog.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        // Progress dialog for the send: determinate during upload, then indeterminate while the
        // record is pushed.
        appDialog = new AppDialog(getActivity())
                .setMessage("Loading ...")
                .isProgress(true);
        // One indefinite snackbar is reused for every outcome; its text, colour and action are
        // reset before each show.
        snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "", BaseTransientBottomBar.LENGTH_INDEFINITE);
        // Stays disabled until checkForm finds all eight requirements met.
        btn_valider.setEnabled(false);

        listSim = new ArrayList<>();
        listSim.add("Préactivée");
        listSim.add("Blanche");

        simAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listSim);
        simAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSim.setAdapter(simAdapter);

        listOffreb = new ArrayList<>();
        listOffrep = new ArrayList<>();

        // Empty arguments match neither branch in getxoffre, so the first load only installs the
        // preactivated list as the default.
        getxoffre("" , "");

    }

    /**
     * Fetches both offer lists for this user, rebuilds the lists and adapters, and installs one
     * adapter on spinnerOffre according to type_offre: "titre_offre" selects titre_offre in the
     * preactivated list, "titre_offre1" switches to the blank list, and anything else leaves the
     * preactivated list. Failures of the request or of parsing leave the spinner unchanged.
     */
    private void getxoffre(final String type_offre, final String titre_offre) {

        dBase.webServer("https://erp.trade-portal.example/web/?api=xoffres&iduser=" + user.getId(), 50000, new DBase.ResponseListner() {
            @Override
            public void onCompliteListener(String response) {
                try {
                    // Encoding each char as its ISO-8859-1 byte and decoding those bytes as UTF-8
                    // repairs UTF-8 text that was read as Latin-1. For example, "Ã©" becomes
                    // %C3%A9 and then "é".
                    String apiResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                    JSONObject jsonObject = new JSONObject(apiResult).getJSONObject("master");

                    JSONArray jsonBlanche = jsonObject.getJSONArray("blanche");
                    JSONArray jsonPreactive = jsonObject.getJSONArray("preactive");
                    // LIste Blanche
                    listOffreb = new ArrayList<>();
                    listOffrep = new ArrayList<>();
                    for (int i = 0; i < jsonBlanche.length(); i++) {
                         listOffreb.add( jsonBlanche.getString(i));
                    }
                    for (int i = 0; i < jsonPreactive.length(); i++) {
                        listOffrep.add( jsonPreactive.getString(i));
                    }

                    offreAdapterb = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listOffreb);
                    offreAdapterb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    offreAdapterp = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listOffrep);
                    offreAdapterp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


                    // The preactivated list is the default, matching SIM position 0, which the
                    // spinner shows first.
                    offreAdapter = offreAdapterp;
                    if (offreAdapter != null) {
                        if (offreAdapter.getCount() > 0) {
                            check_sim.setChecked(true);
                        } else {
                            check_sim.setChecked(false);
                        }
                    } else {
                        check_sim.setChecked(false);
                    }
                    spinnerOffre.setAdapter(offreAdapter);
                    if (type_offre.equals("titre_offre")) {
                        // getPosition returns -1 when the server title is absent from the list;
                        // the first offer is then shown. spos is kept so the sim listener can
                        // restore this selection.
                        int found = offreAdapterp.getPosition(titre_offre);
                        spos=Math.max(0, found);
                        offreAdapter = offreAdapterp;
                        spinnerOffre.setAdapter(offreAdapter);
                        spinnerOffre.setSelection(spos);

                        // Once the ICCID lookup fixed the offer, the spinner is locked; an offer
                        // absent from the list is left for the agent to choose. Any ICCID length
                        // other than 18 unlocks it again.
                        spinnerOffre.setEnabled(found < 0);
                        spinnerOffre.setClickable(found < 0);
                    } else if (type_offre.equals("titre_offre1")) {
                        // For a blank SIM the blank list replaces the preactivated one, and
                        // check_sim follows its size. No selection is forced, so the first blank
                        // offer is shown.
                        offreAdapter = offreAdapterb;
                        if (offreAdapter != null) {
                            if (offreAdapter.getCount() > 0) {
                                check_sim.setChecked(true);
                            } else {
                                check_sim.setChecked(false);
                            }
                        } else {
                            check_sim.setChecked(false);
                        }
                        spinnerOffre.setAdapter(offreAdapter);
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorListener(String response) {

            }
        });


    }

    void initListnerView() {

        // Both scanner icons share startScan; the stored view id is what later routes the scan
        // result into edit_cinx or edit_iccd.
        img_bar_scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannerId=v.getId();
                startScan();
            }
        });
        img_bar_scanner_cinx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannerId=v.getId();
                startScan();
            }
        });

        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.show();
            }
        });

        edit_iccd.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a full 18-character ICCID is checked with the server. Any other length
                // unlocks both spinners and clears checkiccd at once.
                if (s.toString().length() == 18) {
                    spinnerSim.setEnabled(true);
                    spinnerSim.setClickable(true);
                    spinnerOffre.setEnabled(true);
                    spinnerOffre.setClickable(true);
                    // The lookup is asynchronous. Until it answers, checkiccd keeps its previous
                    // state, and the checkForm call below runs with that state.
                    dBase.webServer("https://erp.trade-portal.example/web/?api=iccidcheck&iccid=" + s.toString() + "&iduser=" + user.getId(), 50000, new DBase.ResponseListner() {
                        @Override
                        public void onCompliteListener(String response) {
                            try {
                                String apiResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                                JSONObject jsonObject = new JSONObject(apiResult);
                                // A response whose "master" is null or absent means the ICCID is
                                // not accepted, so the ICCID box is cleared.
                                if(!jsonObject.isNull("master")) {
                                    jsonObject = jsonObject.getJSONObject("master");
                                    String titre_sim = jsonObject.getString("titre_sim");
                                    String titre_offre = jsonObject.getString("titre_offre");

                                    // Sim position 0 is "Préactivée" and 1 is "Blanche". The
                                    // server title chooses both the sim and which offer list to
                                    // load; any title but "Préactivée" counts as "Blanche".
                                    spinnerSim.setSelection(simAdapter.getPosition(titre_sim) == 0 ? 0 : 1);

                                    if (simAdapter.getPosition(titre_sim) == 0) {
                                        getxoffre("titre_offre", titre_offre);
                                    } else {
                                        getxoffre("titre_offre1", titre_offre);
                                    }
                                    // After a successful lookup the SIM type is locked to the
                                    // server's choice; editing the ICCID to another length unlocks
                                    // it.
                                    spinnerSim.setEnabled(false);
                                    spinnerSim.setClickable(false);
                                    checkiccd.setChecked(true);
                                    checkForm();
                                } else {
                                    checkiccd.setChecked(false);
                                    checkForm();
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                checkiccd.setChecked(false);
                                checkForm();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                checkiccd.setChecked(false);
                                checkForm();
                            }
                        }

                        @Override
                        public void onErrorListener(String response) {

                        }
                    });
                } else {
                    spinnerSim.setEnabled(true);
                    spinnerSim.setClickable(true);
                    spinnerOffre.setEnabled(true);
                    spinnerOffre.setClickable(true);
                    checkiccd.setChecked(false);
                }

                // Runs on every keystroke; the lookup callback calls checkForm again once the
                // server has answered.
                checkForm();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        edit_cinx.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // CIN needs exactly eight digits ("12345678" passes, "1234567A" and "1234567"
                // fail); passport needs four or more characters of any kind. With no radio button
                // checked, check_cinx is left as it is.
                if (rgq.getCheckedRadioButtonId()==R.id.cinqp) {
                    check_cinx.setChecked(s.toString().length() == 8 && s.toString().matches("[0-9]+"));
                } else if (rgq.getCheckedRadioButtonId()==R.id.passqp) {
                    check_cinx.setChecked(s.toString().length() >= 4);
                }

                checkForm();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Pulling down never resets the form directly; it only asks for confirmation through
        // alertDialog.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                alertDialog.show();
            }
        });

        btn_recto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every document button opens the same camera screen; only the request code
                // differs, and onActivityResult uses it to store the returned picture path.
                Intent intent = new Intent(getActivity(), CameraScanner.class);
                startActivityForResult(intent, RESULT_RECTO);
            }
        });
        btn_verso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CameraScanner.class);
                startActivityForResult(intent, RESULT_VERSO);
            }
        });
        img_contrat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CameraScanner.class);
                startActivityForResult(intent, RESULT_CONTRAT);
            }
        });
        img_rio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CameraScanner.class);
                startActivityForResult(intent, RESULT_RIO);
            }
        });
        img_numtel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CameraScanner.class);
                startActivityForResult(intent, RESULT_NUMTEL);
            }
        });
        img_mondat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CameraScanner.class);
                startActivityForResult(intent, RESULT_MONDAT);
            }
        });

        // Enabled only when checkForm passes, so all six capture files are expected to be set when
        // this runs.
        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appDialog.show();
                // Recto and verso are uploaded as one stacked image in the cache directory, so the
                // server receives five files instead of six.
                File file_merged = mergeCinFile(getActivity().getCacheDir(),imgBitRecto,imgBitVerso);
                List<File> list_merged = new ArrayList<>();
                // The order of this list fixes the meaning of files.get(0) through files.get(4) in
                // onComplite: merged ID, contract, RIO, phone number, mandate.
                list_merged.add(file_merged);
                list_merged.add(imgBitContrat);
                list_merged.add(imgBitRio);
                list_merged.add(imgBitNumTel);
                list_merged.add(imgBitMondat);
                appDialog.setProgress(0);
                UploadManager.uploadFileFromFile(getActivity(), list_merged, new UploadManager.OnProgressMultiListener() {
                    @Override
                    public void onProgress(final long progress) {
                        // Progress is posted to the UI thread before touching the dialog, since
                        // this callback may come from the upload's worker thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appDialog.setProgress((int) progress);
                            }
                        });

                    }

                    @Override
                    public void onComplite(List<String> files) {
                        long millis = new Date().getTime();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appDialog.setIndeterminateProgress(true);
                            }
                        });

                        // The returned names are taken by index in the same order the files were
                        // added to list_merged.
                        modelPortab.setFile_cin(files.get(0));
                        modelPortab.setFile_contrat(files.get(1));
                        modelPortab.setFile_rio(files.get(2));
                        modelPortab.setFile_numtel(files.get(3));
                        modelPortab.setFile_mondat(files.get(4));
                        modelPortab.setICCD(edit_iccd.getText().toString());
                        modelPortab.setCIN(edit_cinx.getText().toString());
                        modelPortab.setSim(listSim.get(spinnerSim.getSelectedItemPosition()));
                        modelPortab.setIdUser(user.getId());
                        modelPortab.setDate(millis);
                        // The offer name is read from the list that matches the selected SIM type
                        // at the offer spinner's position; this only holds while spinnerOffre
                        // shows the adapter built from that same list.
                        if (spinnerSim.getSelectedItemPosition() == 1) {
                            modelPortab.setOffre(listOffreb.get(spinnerOffre.getSelectedItemPosition()));
                        } else if (spinnerSim.getSelectedItemPosition() == 0) {
                            modelPortab.setOffre(listOffrep.get(spinnerOffre.getSelectedItemPosition()));
                        }

                        // Pushes the completed record. The server can answer with a "blacklist"
                        // entry instead of a plain success.
                        dBase.collection("TTN__PORTABILITE").push(modelPortab, new DBase.SetValueListener() {
                            @Override
                            public void onSucces(String response) {

                                try {
                                    String apiResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                                    JSONObject jsonObject = new JSONObject(apiResult);
                                    if(!jsonObject.isNull("master")) {
                                        jsonObject = jsonObject.getJSONObject("master");
                                        // A "blacklist" value is shown in red with a fixed suffix;
                                        // otherwise the send counts as a success and is shown in
                                        // green.
                                        if (jsonObject.has("blacklist")) {
                                            snackbar.setText(jsonObject.getString("blacklist") + " dans la liste noire");
                                            snackbar.setDuration(BaseTransientBottomBar.LENGTH_INDEFINITE);
                                            snackbar.getView().setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
                                        } else {
                                            snackbar.setText("Envoyer avec succés");
                                            snackbar.setDuration(BaseTransientBottomBar.LENGTH_INDEFINITE);
                                            snackbar.getView().setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
                                        }

                                    }

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The form is reset after any server answer that reaches onSucces,
                                // even if parsing fails or the record was blacklisted.
                                reset();
                                snackbar.setAction("ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
                                snackbar.show();
                                appDialog.dismiss();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appDialog.setIndeterminateProgress(false);
                                    }
                                });
                            }

                            @Override
                            public void onFailed(String response) {
                                // A failed push, like a failed upload below, keeps all form data
                                // because reset is not called, so the agent can press send again.
                                snackbar.setText("Erreur d'envoi");
                                snackbar.setDuration(BaseTransientBottomBar.LENGTH_INDEFINITE);
                                snackbar.getView().setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
                                snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
                                snackbar.setAction("ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.show();
                                appDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        snackbar.setText("Erreur d'upload");
                        snackbar.setDuration(BaseTransientBottomBar.LENGTH_INDEFINITE);
                        snackbar.getView().setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
                        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
                        snackbar.setAction("ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                        appDialog.dismiss();
                    }
                });
            }
        });

        // Installs the offer list that matches the chosen SIM type and recomputes check_sim from
        // its size. Position 0 also restores spos, the selection found by the last ICCID lookup.
        spinnerSim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                checkForm();
                if (i == 0) {
                    offreAdapter = offreAdapterp;
                    spinnerOffre.setAdapter(offreAdapter);
                    spinnerOffre.setSelection(spos);
                    lineOffre.setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    offreAdapter = offreAdapterb;
                    spinnerOffre.setAdapter(offreAdapter);
                    lineOffre.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    lineOffre.setVisibility(View.GONE);
                }

                // check_sim is true only when the installed offer list is non-null and has at
                // least one entry.
                if (offreAdapter != null) {
                    if (offreAdapter.getCount() > 0) {
                        check_sim.setChecked(true);
                    } else {
                        check_sim.setChecked(false);
                    }
                } else {
                    check_sim.setChecked(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Scales the wider of the two images down to the narrower width, keeping its aspect ratio, and
     * stacks recto above verso on a white canvas with a 20-pixel margin. Example: recto 1000x600
     * and verso 800x500 give a recto of 800x480 (1000/600 is about 1.667, and 800/1.667 is 480)
     * and a canvas of 840x1020, with the verso drawn at y=500.
     */
    static File mergeCinFile(File cacheDir,File recto,File verso) {
        File merged = null;
        try {
            merged = File.createTempFile("cin",".jpg",cacheDir);
            Bitmap bitmap1 = BitmapFactory.decodeFile(recto.getAbsolutePath());
            Bitmap bitmap2 = BitmapFactory.decodeFile(verso.getAbsolutePath());

            float ratio1 = (float) bitmap1.getWidth() / bitmap1.getHeight();
            float ratio2 = (float) bitmap2.getWidth() / bitmap2.getHeight();

            // With equal widths the else branch runs and rescales bitmap1 to its own size.
            if (bitmap1.getWidth()<bitmap2.getWidth()) {
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, bitmap1.getWidth(), Math.round(bitmap1.getWidth() / ratio2), true );
            } else {
                bitmap1 = Bitmap.createScaledBitmap(bitmap1, bitmap2.getWidth(),Math.round(bitmap2.getWidth() / ratio1), true);
            }

            // The extra 40 pixels in each dimension make 20-pixel margins on every side; there is
            // no gap between the two images.
            Bitmap mutableCombined = Bitmap.createBitmap(bitmap1.getWidth()+40, bitmap1.getHeight()+bitmap2.getHeight()+40, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mutableCombined);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap1, 20, 20, null);
            canvas.drawBitmap(bitmap2,20,bitmap1.getHeight()+20, null);
            FileOutputStream out = new FileOutputStream(merged);
            mutableCombined.compress(Bitmap.CompressFormat.JPEG,95,out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null if the temporary file could not be created; if a later step fails, the file
        // created so far is returned.
        return merged;
    }

    /**
     * Scanning goes through the permission check, which starts the scanner directly when the
     * camera is already allowed.
     */
    private void startScan() {
        checkPermissionApp();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_RECTO) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera screen returns the saved image's path in the "picture" extra; only
                // the path is kept, and the image is decoded later in mergeCinFile.
                imgBitRecto = new File(data.getStringExtra("picture"));
                btn_recto.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
                // The ID box needs both sides, so it is checked by whichever of recto or verso
                // arrives second.
                if(imgBitVerso!=null) {
                    check_cin.setChecked(true);
                }

                // When the user's step is above zero, a recto capture also hides this form and
                // shows another screen through MainActivity, which this cast assumes is the host.
                if (user.getStep() >0 ){
                    ((MainActivity) getActivity()).hideFragment("Portabilitie");
                    ((MainActivity) getActivity()).changeTheme(R.color.pink, R.color.pinkdark );
                    ((MainActivity) getActivity()).showFragment("Roue de chance", true);
                }

            }
        } else if (requestCode == RESULT_VERSO) {
            if (resultCode == Activity.RESULT_OK) {
                imgBitVerso = new File(data.getStringExtra("picture"));
                btn_verso.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
                if(imgBitRecto!=null) {
                    check_cin.setChecked(true);
                }
            }
        } else if (requestCode == RESULT_CONTRAT) {
            if (resultCode == Activity.RESULT_OK) {
                imgBitContrat = new File(data.getStringExtra("picture"));
                img_contrat.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
                check_contrat.setChecked(true);
            }
        } else if (requestCode == RESULT_RIO) {
            if (resultCode == Activity.RESULT_OK) {
                imgBitRio = new File(data.getStringExtra("picture"));
                img_rio.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
                check_rio.setChecked(true);
            }
        } else if (requestCode == RESULT_NUMTEL) {
            if (resultCode == Activity.RESULT_OK) {
                imgBitNumTel = new File(data.getStringExtra("picture"));
                img_numtel.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
                check_numtel.setChecked(true);
            }
        } else if (requestCode == RESULT_MONDAT) {
            if (resultCode == Activity.RESULT_OK) {
                imgBitMondat = new File(data.getStringExtra("picture"));
                img_mondat.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
                check_mondat.setChecked(true);
            }
        }
        // Runs for every request code and result, including cancellations, so the send button
        // always matches the current checkboxes.
        checkForm();

    }

    void checkForm() {
        // checkiccd can still be set from an earlier lookup while the text has changed length, for
        // example 18 characters shortened to 17, so it is cleared before the checks are combined.
        if (edit_iccd.getText().toString().length() != 18 && checkiccd.isChecked()) {
            checkiccd.setChecked(false);
        }
        if (check_cin.isChecked()
                && check_cinx.isChecked()
                && checkiccd.isChecked()
                && check_contrat.isChecked()
                && check_rio.isChecked()
                && check_numtel.isChecked()
                && check_mondat.isChecked()
                && check_sim.isChecked()) {
            btn_valider.setEnabled(true);
            btn_valider.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
        } else {
            btn_valider.setEnabled(false);
            btn_valider.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        }
    }

    /**
     * Clearing the two text fields fires their watchers: the ICCID watcher unlocks both spinners
     * and clears checkiccd. The SIM and offer selections and check_sim are left as they are.
     */
    void reset() {
        imgBitMondat = null;
        imgBitRecto = null;

        imgBitContrat = null;
        imgBitVerso = null;
        imgBitNumTel = null;
        imgBitRio = null;

        btn_verso.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        btn_recto.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        img_mondat.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        img_contrat.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        img_numtel.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        img_rio.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);

        edit_iccd.setText("");
        edit_cinx.setText("");
        check_mondat.setChecked(false);
        check_numtel.setChecked(false);
        check_rio.setChecked(false);
        check_contrat.setChecked(false);
        checkiccd.setChecked(false);
        check_cinx.setChecked(false);
        check_cin.setChecked(false);
        checkForm();
    }

    /**
     * If the camera is denied, request code 111 asks for it on API 23 and above, and the answer
     * comes back in onRequestPermissionsResult. Below API 23 no request is made. When the camera
     * is allowed, the scanner starts.
     */
    public void checkPermissionApp() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
            }
        } else {
            initLayout();
        }
    }

    /**
     * Starts the barcode scanner. An empty result is ignored, and a result of any length other
     * than 18 clears the target field. Setting the text fires that field's watcher, which runs
     * validation and, for an ICCID, the server lookup.
     */
    private void initLayout() {
        new AwesomeBarCode().withActivity(getActivity()).withResultListner(new AwesomeBarCode.ResultBarListner() {
            @Override
            public void onResult(String result) {
                if (!result.isEmpty()) {
                    if(scannerId == R.id.img_bar_scanner_cinx_portab) {
                        if (result.length()==18) {
                            // An 18-character code scanned from the identity icon gives its first
                            // eight characters as the identity number.
                            edit_cinx.setText(result.substring(0,8));
                        } else {
                            edit_cinx.setText("");
                        }
                    } else {
                        if (result.length()==18) {
                            edit_iccd.setText(result);
                        } else {
                            edit_iccd.setText("");
                        }

                    }

                }
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 111 is the request code used by checkPermissionApp.
        if (requestCode == 111) {
            // an interrupted request delivers an empty result array
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calling the check again now finds the permission granted and starts the scanner,
                // so the user does not have to tap the icon a second time.
                checkPermissionApp();
            } else {
                Toast.makeText(getContext(), "Vous devez autoriser", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
