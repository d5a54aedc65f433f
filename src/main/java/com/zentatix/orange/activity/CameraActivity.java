/*
 * Takes one camera photo into a fixed cache file, uploads it, and records the result as a pointage
 * row. Control goes from the button to the camera app, back through onActivityResult, then through
 * two nested callbacks: first the upload, then the database push. From the moment a shot returns
 * until failed() or finish() runs, the button stays disabled and the progress bar is shown.
 */
package com.zentatix.orange.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.Users;
import com.zentatix.orange.uploader.UploadManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The day's check-in (TTN__POINTAGE type 0), or with the "fin" extra the end of the day (type 1):
 * a camera photo, uploaded, then the pointage row. After a check-in MainActivity opens with the
 * extras this activity got; after the end of the day it closes.
 */
public class CameraActivity extends AppCompatActivity {
    /**
     * Request code that ties the camera result to this launch; onActivityResult ignores any other
     * code.
     */
    int CAMERA_REQUEST = 1882;
    Button btn_camera;
    ProgressBar progress;
    TextView txt_camera;
    DBase dBase;
    Users user;
    boolean fin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        dBase = new DBase(getApplicationContext());
        // The stored agent, read once at creation; its id becomes the row's id_user.
        user = PrefApp.getUser(getApplicationContext());
        // Only the presence of the "fin" extra counts, not its value. It picks the label, the row
        // type (1 for the end of the day, 0 for a check-in) and whether MainActivity opens
        // afterwards.
        fin = getIntent().hasExtra("fin");
        btn_camera = findViewById(R.id.btn_camera);
        progress = findViewById(R.id.progress_camera);
        txt_camera = findViewById(R.id.txt_camera);
        txt_camera.setText(fin ? "Pointage de fin de journée" : "Pointage du début de journée");
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The previous photo is removed before each shot, so the camera writes to an empty
                // path and an earlier photo never stands in for the new one.
                photo().delete();
                // The camera app writes through a content URI from FileProvider, whose authority
                // is the package name plus ".provider"; it must match the app's declared provider
                // for getUriForFile to succeed.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", photo()));
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        });
    }

    /**
     * Every call builds the same path, pointage.jpg in the cache dir, so the click handler and the
     * upload both refer to one file.
     */
    private File photo() {
        return new File(getCacheDir(), "pointage.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled shot leaves the screen as it was, with the button still enabled.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            btn_camera.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            txt_camera.setText("Envoi en cours ...");
            // The upload callback supplies the file's URL, which is stored in the row's photo
            // field.
            UploadManager.uploadFileFromFile(getApplicationContext(), photo(), new UploadManager.OnUploadComplitListener() {
                @Override
                public void onComplite(String url) {
                    Map<String, Object> pointage = new HashMap<>();
                    pointage.put("id_user", user.getId());
                    // Milliseconds since the epoch, taken when the upload finishes rather than
                    // when the photo was taken.
                    pointage.put("timestamp", new Date().getTime());
                    pointage.put("type", fin ? 1 : 0);
                    pointage.put("photo", url);
                    dBase.collection("TTN__POINTAGE").push(pointage, new DBase.SetValueListener() {
                        @Override
                        public void onSucces(String response) {
                            // Only a check-in continues to MainActivity, passing on the extras
                            // this activity got. Both kinds then finish, so Back does not return
                            // here.
                            if (!fin) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.putExtras(getIntent());
                                startActivity(intent);
                            }
                            finish();
                        }

                        @Override
                        public void onFailed(String error) {
                            failed("Erreur d'envoi");
                        }
                    });
                }

                @Override
                public void onFailed(Throwable error) {
                    failed("Erreur d'upload");
                }
            });
        }
    }

    /**
     * Shared by both failure paths: it hides the progress bar, re-enables the button so the agent
     * can retake and resend, and shows the message in place of the label.
     */
    private void failed(String message) {
        progress.setVisibility(View.GONE);
        btn_camera.setEnabled(true);
        txt_camera.setText(message);
    }
}
