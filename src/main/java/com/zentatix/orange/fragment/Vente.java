/*
 * Collects a sale and sends it. Each part of the form sets its own checkbox, every listener ends
 * by calling checkForm, and checkForm enables the submit button only when six boxes are checked.
 * An ICCID of 18 characters is checked by a web service, which can fix the SIM type and offer and
 * lock their spinners; the SIM spinner in turn picks which of two offer lists the offer spinner
 * uses. Submitting uploads three files in a fixed order, builds the record from the resulting URLs
 * and the fields, and on success resets the form.
 */
package com.zentatix.orange.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.zentatix.orange.model.ModelStat;
import com.zentatix.orange.model.ModelVente;
import com.zentatix.orange.model.Users;
import com.zentatix.orange.uploader.UploadManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sale form, built like Portabilitie: CIN recto and verso (merged), contract and invoice
 * photos, ICCID, CIN or passport number, SIM type and offer, the number and "auto". The photos go
 * up with UploadManager and a ModelVente is pushed into TTN__VENTE. A number of 8 digits then
 * plays the wheel when the agent's group has one.
 */
public class Vente extends Fragment {
    View view;
    /**
     * Set only by the one-argument constructor; it is needed after a successful sale to show the
     * wheel.
     */
    MainActivity mainActivity;
    /**
     * Confirms a reset after pull-to-refresh; appDialog shows upload progress.
     */
    AppDialog alertDialog;
    AppDialog appDialog;
    SwipeRefreshLayout swipeRefreshLayout;
    Button btn_valider;
    Snackbar snackbar;
    ImageView img_bar_scanner;
    ImageView img_bar_scanner_cinx;
    EditText edit_iccd;
    EditText edit_cinx;
    EditText edit_numero;
    Spinner spinnerSim;
    Spinner spinnerOffre;
    ImageView img_contrat;
    ImageView img_facture;
    CheckBox checkiccd;
    CheckBox check_cin;
    CheckBox check_cinx;
    CheckBox check_contrat;
    CheckBox check_facture;
    CheckBox check_sim;
    CheckBox check_auto;
    Button btn_recto;
    Button btn_verso;
    RadioGroup rgq;
    DBase dBase;
    /**
     * Files returned by CameraScanner; each is null until taken and again after reset.
     */
    File imgBitRecto;
    File imgBitVerso;
    File imgBitContrat;
    File imgBitFacture;
    Users user;
    ArrayAdapter<String> simAdapter;
    ArrayAdapter<String> offreAdapter;
    /**
     * The two per-type adapters are rebuilt on each offer answer; offreAdapter is whichever one
     * the offer spinner currently shows.
     */
    ArrayAdapter<String> offreAdapterp;
    ArrayAdapter<String> offreAdapterb;
    List<String> listSim;
    /**
     * Replaced, not cleared, on each offer answer; the submit reads the list that matches the SIM
     * position.
     */
    List<String> listOffreb = new ArrayList<>();
    List<String> listOffrep = new ArrayList<>();
    // offer position found for a scanned ICCID, and the id of the scanner icon last tapped
    int spos = 0;
    int scannerId = 0;
    /**
     * Request codes that tell onActivityResult which photo came back.
     */
    static int RESULT_RECTO = 50;
    static int RESULT_VERSO = 51;
    static int RESULT_CONTRAT = 52;
    static int RESULT_FACTURE = 53;

    public Vente() {

    }

    @SuppressLint("ValidFragment")
    public Vente(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, keeping the photo files and offer lists,
        // while onCreateView still builds new views and fetches the offers again.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_vente, container, false);
        initView();
        initListnerView();
        view.setClickable(true);
        return view;
    }

    void initView() {
        user = PrefApp.getUser(getActivity());
        dBase = new DBase(getActivity());
        spinnerOffre = view.findViewById(R.id.spinnerOffre_v);
        spinnerSim = view.findViewById(R.id.spinnerSim_v);
        img_bar_scanner = view.findViewById(R.id.img_bar_scanner_vente);
        img_bar_scanner_cinx = view.findViewById(R.id.img_bar_scanner_cinx_vente);
        btn_recto = view.findViewById(R.id.btn_recto_vente);
        btn_verso = view.findViewById(R.id.btn_verso_vente);
        rgq = view.findViewById(R.id.rgqv);
        check_cin = view.findViewById(R.id.check_cin_vente);
        checkiccd = view.findViewById(R.id.check_iccd_vente);
        check_cinx = view.findViewById(R.id.check_cinx_vente);
        check_sim = view.findViewById(R.id.check_sim_vente);
        check_contrat = view.findViewById(R.id.check_contrat_vente);
        check_facture = view.findViewById(R.id.check_facture_vente);
        check_auto = view.findViewById(R.id.check_auto_vente);
        edit_iccd = view.findViewById(R.id.edit_iccd_vente);
        edit_cinx = view.findViewById(R.id.edit_cinx_vente);
        edit_numero = view.findViewById(R.id.edit_numero_vente);
        img_contrat = view.findViewById(R.id.img_contrat_vente);
        img_facture = view.findViewById(R.id.img_facture_vente);
        swipeRefreshLayout = view.findViewById(R.id.swipe_vente);
        btn_valider = view.findViewById(R.id.btn_valid_vente);

        // Switching between CIN and passport re-validates the current text against the other rule.
        rgq.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkCinx(edit_cinx.getText().toString());
                checkForm();
            }
        });
        alertDialog = new AppDialog(getActivity())
                .setMessage("Remise à zero ?")
                .setOnPositiveClickLietener(new AppDialog.OnPositiveClickLietener() {
                    @Override
                    public void onClick(View view) {
                        reset();
                        // Both dialog buttons stop the refresh spinner, since the swipe only opens
                        // the dialog.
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
        appDialog = new AppDialog(getActivity())
                .setMessage("Loading ...")
                .isProgress(true);
        // One indefinite snackbar is reused for every message and stays until its "ok" is tapped.
        snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "", BaseTransientBottomBar.LENGTH_INDEFINITE);
        // Starts disabled; only checkForm enables it.
        btn_valider.setEnabled(false);

        // Order matters: position 0 is preactivated and 1 is blanche. The SIM listener, the ICCID
        // check and the submit all rely on these positions.
        listSim = new ArrayList<>();
        listSim.add("Préactivée");
        listSim.add("Blanche");
        simAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listSim);
        simAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSim.setAdapter(simAdapter);

        // The first load fills both lists and shows the preactivated one.
        getxoffre("", "");
    }

    // As in Portabilitie: "" only fills the two offer lists, "titre_offre" fixes a preactivated
    // offer, "titre_offre1" switches to the blanche list.
    private void getxoffre(final String type_offre, final String titre_offre) {
        // The user id is part of the query. The answer is JSON whose "master" object holds the
        // "blanche" and "preactive" string arrays.
        dBase.webServer("https://erp.trade-portal.example/web/?api=xoffres&iduser=" + user.getId(), 50000, new DBase.ResponseListner() {
            @Override
            public void onCompliteListener(String response) {
                try {
                    // Each character becomes its ISO-8859-1 byte and the bytes are read again as
                    // UTF-8, so UTF-8 text that was decoded as Latin-1 comes out right; for
                    // example "Ã©" becomes "é".
                    String apiResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                    JSONObject jsonObject = new JSONObject(apiResult).getJSONObject("master");
                    JSONArray jsonBlanche = jsonObject.getJSONArray("blanche");
                    JSONArray jsonPreactive = jsonObject.getJSONArray("preactive");
                    listOffreb = new ArrayList<>();
                    listOffrep = new ArrayList<>();
                    for (int i = 0; i < jsonBlanche.length(); i++) {
                        listOffreb.add(jsonBlanche.getString(i));
                    }
                    for (int i = 0; i < jsonPreactive.length(); i++) {
                        listOffrep.add(jsonPreactive.getString(i));
                    }
                    offreAdapterb = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listOffreb);
                    offreAdapterb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    offreAdapterp = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listOffrep);
                    offreAdapterp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Only "titre_offre1" selects the blanche list; "" and "titre_offre" both
                    // select the preactivated one.
                    offreAdapter = type_offre.equals("titre_offre1") ? offreAdapterb : offreAdapterp;
                    spinnerOffre.setAdapter(offreAdapter);
                    if (type_offre.equals("titre_offre")) {
                        // An offer absent from the list shows the first one, for the agent to choose.
                        int found = offreAdapterp.getPosition(titre_offre);
                        spos = Math.max(0, found);
                        spinnerOffre.setSelection(spos);
                        // A found offer is locked in place. For example, found 2 selects index 2
                        // and disables the spinner; found -1 selects 0 and leaves it enabled.
                        spinnerOffre.setEnabled(found < 0);
                        spinnerOffre.setClickable(found < 0);
                    }
                    // The SIM part counts as done when the list shown has at least one offer.
                    check_sim.setChecked(offreAdapter.getCount() > 0);
                    checkForm();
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
        img_bar_scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped icon's id tells initLayout which field receives the scan.
                scannerId = v.getId();
                checkPermissionApp();
            }
        });
        img_bar_scanner_cinx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannerId = v.getId();
                checkPermissionApp();
            }
        });

        edit_iccd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit undoes what an earlier ICCID check locked and clears its box until a
                // new check succeeds.
                spinnerSim.setEnabled(true);
                spinnerSim.setClickable(true);
                spinnerOffre.setEnabled(true);
                spinnerOffre.setClickable(true);
                checkiccd.setChecked(false);
                // Only exactly 18 characters start a check; 17 or 19 leave the box clear.
                if (s.toString().length() == 18) {
                    dBase.webServer("https://erp.trade-portal.example/web/?api=iccidcheck&iccid=" + s.toString() + "&iduser=" + user.getId(), 50000, new DBase.ResponseListner() {
                        @Override
                        public void onCompliteListener(String response) {
                            try {
                                String apiResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                                JSONObject jsonObject = new JSONObject(apiResult);
                                // A null "master" means the ICCID is not accepted, and its box
                                // stays clear.
                                if (!jsonObject.isNull("master")) {
                                    jsonObject = jsonObject.getJSONObject("master");
                                    String titre_sim = jsonObject.getString("titre_sim");
                                    String titre_offre = jsonObject.getString("titre_offre");
                                    // Position 0 ("Préactivée") keeps the preactivated list with
                                    // the returned offer fixed. Any other title, including one
                                    // absent from the list (position -1), is treated as blanche.
                                    // For example, "Blanche" gives position 1 and
                                    // getxoffre("titre_offre1", ...).
                                    spinnerSim.setSelection(simAdapter.getPosition(titre_sim) == 0 ? 0 : 1);
                                    getxoffre(simAdapter.getPosition(titre_sim) == 0 ? "titre_offre" : "titre_offre1", titre_offre);
                                    spinnerSim.setEnabled(false);
                                    spinnerSim.setClickable(false);
                                    checkiccd.setChecked(true);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs again once the answer arrives, now with the ICCID box set or
                            // still clear.
                            checkForm();
                        }

                        @Override
                        public void onErrorListener(String response) {

                        }
                    });
                }
                // Runs at once on every keystroke, before any answer, so the button turns off
                // while an ICCID is being checked.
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
                // Every change re-runs the rule of the selected radio button.
                checkCinx(s.toString());
                checkForm();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only asks whether to reset the form.
                alertDialog.show();
            }
        });

        btn_recto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each photo uses its own request code so the returned file lands in the right
                // field.
                startActivityForResult(new Intent(getActivity(), CameraScanner.class), RESULT_RECTO);
            }
        });
        btn_verso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), CameraScanner.class), RESULT_VERSO);
            }
        });
        img_contrat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), CameraScanner.class), RESULT_CONTRAT);
            }
        });
        img_facture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), CameraScanner.class), RESULT_FACTURE);
            }
        });

        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appDialog.show();
                List<File> list_merged = new ArrayList<>();
                // Recto and verso go up as a single merged file written in the cache dir, ahead of
                // the contract and the invoice.
                list_merged.add(Portabilitie.mergeCinFile(getActivity().getCacheDir(), imgBitRecto, imgBitVerso));
                list_merged.add(imgBitContrat);
                list_merged.add(imgBitFacture);
                appDialog.setProgress(0);
                UploadManager.uploadFileFromFile(getActivity(), list_merged, new UploadManager.OnProgressMultiListener() {
                    @Override
                    public void onProgress(long progress) {
                        // The listener's long progress is cast to int for the dialog.
                        appDialog.setProgress((int) progress);
                    }

                    @Override
                    public void onComplite(List<String> files) {
                        // Switches to an endless spinner while the record is pushed.
                        appDialog.setIndeterminateProgress(true);
                        // An empty number is stored as null; "auto" becomes 1 or 0; the offer
                        // comes from the list matching the SIM position.
                        final String numero = edit_numero.getText().toString();
                        // files are in list_merged's order: merged CIN, contract, invoice
                        ModelVente modelVente = new ModelVente(files.get(0), files.get(1), edit_iccd.getText().toString(),
                                listSim.get(spinnerSim.getSelectedItemPosition()),
                                (spinnerSim.getSelectedItemPosition() == 1 ? listOffreb : listOffrep).get(spinnerOffre.getSelectedItemPosition()),
                                numero.isEmpty() ? null : numero, check_auto.isChecked() ? 1 : 0, edit_cinx.getText().toString());
                        modelVente.setFile_facture(files.get(2));
                        modelVente.setIdUser(user.getId());
                        // Milliseconds since the epoch at push time; every new sale starts in the
                        // waiting state.
                        modelVente.setDate(new Date().getTime());
                        modelVente.setEtat(ModelStat.WAITING);
                        dBase.collection("TTN__VENTE").push(modelVente, new DBase.SetValueListener() {
                            @Override
                            public void onSucces(String response) {
                                // reset clears every photo and field, but not the SIM and offer
                                // spinners.
                                reset();
                                showSnack("Envoyer avec succés", android.R.color.holo_green_dark);
                                appDialog.setIndeterminateProgress(false);
                                appDialog.dismiss();
                                if (numero.length() == 8 && user.getRoue() > 0) {
                                    // the wheel plays this number at once (init2), now if its view
                                    // exists, else when it is created
                                    LuckyWheel wheel = mainActivity.luckyx;
                                    wheel.pendingTel = numero;
                                    mainActivity.hideFragment("Vente");
                                    mainActivity.changeTheme(R.color.pink, R.color.pinkdark);
                                    mainActivity.showFragment("Roue de chance", false);
                                    if (wheel.getView() != null) {
                                        wheel.init2(numero);
                                    }
                                }
                            }

                            @Override
                            public void onFailed(String response) {
                                // Nothing is reset on failure, so the agent can submit again with
                                // the same data.
                                showSnack("Erreur d'envoi", android.R.color.holo_red_dark);
                                appDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        showSnack("Erreur d'upload", android.R.color.holo_red_dark);
                        appDialog.dismiss();
                    }
                });
            }
        });

        spinnerSim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 shows the blanche offers. Any other position shows the preactivated
                // ones and restores spos, the offer found for a scanned ICCID.
                offreAdapter = i == 1 ? offreAdapterb : offreAdapterp;
                spinnerOffre.setAdapter(offreAdapter);
                if (i == 0) {
                    spinnerOffre.setSelection(spos);
                }
                // offreAdapter is null until the first offer answer arrives; until then the box
                // stays clear.
                check_sim.setChecked(offreAdapter != null && offreAdapter.getCount() > 0);
                checkForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void showSnack(String text, int color) {
        snackbar.setText(text);
        // color is a color resource id, resolved to a color value here.
        snackbar.getView().setBackgroundColor(getResources().getColor(color));
        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
        snackbar.setAction("ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    // CIN: exactly 8 digits; passport: 4 characters or more
    private void checkCinx(String s) {
        // With neither radio button checked the box keeps its state. For example, "01234567"
        // passes as a CIN and "1234567A" fails, while "AB12" passes as a passport.
        if (rgq.getCheckedRadioButtonId() == R.id.cinqv) {
            check_cinx.setChecked(s.length() == 8 && s.matches("[0-9]+"));
        } else if (rgq.getCheckedRadioButtonId() == R.id.passqv) {
            check_cinx.setChecked(s.length() >= 4);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled shot changes nothing, but checkForm still runs below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_RECTO) {
                // The "picture" extra is the file path CameraScanner returned.
                imgBitRecto = new File(data.getStringExtra("picture"));
                btn_recto.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
            } else if (requestCode == RESULT_VERSO) {
                imgBitVerso = new File(data.getStringExtra("picture"));
                btn_verso.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
            } else if (requestCode == RESULT_CONTRAT) {
                imgBitContrat = new File(data.getStringExtra("picture"));
                img_contrat.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
                check_contrat.setChecked(true);
            } else if (requestCode == RESULT_FACTURE) {
                imgBitFacture = new File(data.getStringExtra("picture"));
                img_facture.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
                check_facture.setChecked(true);
            }
            // The CIN box needs both sides; one photo alone leaves it clear.
            check_cin.setChecked(imgBitRecto != null && imgBitVerso != null);
        }
        checkForm();
    }

    void checkForm() {
        // Clears the ICCID box whenever the text is no longer 18 characters, so an earlier check
        // cannot carry over.
        if (edit_iccd.getText().toString().length() != 18 && checkiccd.isChecked()) {
            checkiccd.setChecked(false);
        }
        // check_auto is not one of the six boxes, so it is optional.
        if (check_cin.isChecked()
                && check_cinx.isChecked()
                && checkiccd.isChecked()
                && check_contrat.isChecked()
                && check_facture.isChecked()
                && check_sim.isChecked()) {
            btn_valider.setEnabled(true);
            btn_valider.setBackgroundResource(R.drawable.btn_start_selector_rectangle_red);
        } else {
            btn_valider.setEnabled(false);
            btn_valider.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        }
    }

    void reset() {
        imgBitRecto = null;
        imgBitVerso = null;
        imgBitContrat = null;
        imgBitFacture = null;
        btn_recto.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        btn_verso.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        img_contrat.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        img_facture.setBackgroundResource(R.drawable.btn_gris_selector_rectangle);
        // Clearing the text fields fires their watchers, which unlock the spinners, clear the
        // ICCID box and re-run checkCinx.
        edit_iccd.setText("");
        edit_cinx.setText("");
        edit_numero.setText("");
        check_auto.setChecked(false);
        check_facture.setChecked(false);
        check_contrat.setChecked(false);
        checkiccd.setChecked(false);
        check_cinx.setChecked(false);
        check_cin.setChecked(false);
        checkForm();
    }

    public void checkPermissionApp() {
        // Request code 111 is the one onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // Runtime requests exist only from Android 6.0; below that nothing is asked here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
            }
        } else {
            initLayout();
        }
    }

    // An 18-character scan fills the ICCID field, or for the identity field its first 8
    // characters; another length clears the field.
    private void initLayout() {
        new AwesomeBarCode().withActivity(getActivity()).withResultListner(new AwesomeBarCode.ResultBarListner() {
            @Override
            public void onResult(String result) {
                // An empty scan result leaves the field as it was.
                if (!result.isEmpty()) {
                    // Only the identity icon's id picks edit_cinx; the ICCID icon or a scannerId
                    // of 0 picks edit_iccd.
                    EditText field = scannerId == R.id.img_bar_scanner_cinx_vente ? edit_cinx : edit_iccd;
                    if (result.length() == 18) {
                        // Setting the text fires the field's watcher, which validates the identity
                        // number or starts the ICCID check.
                        field.setText(field == edit_cinx ? result.substring(0, 8) : result);
                    } else {
                        field.setText("");
                    }
                }
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, checkPermissionApp runs again and this time opens the scanner. A
                // denial only shows a toast, and scannerId stays set for the next tap.
                checkPermissionApp();
            } else {
                Toast.makeText(getContext(), "Vous devez autoriser", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
