/*
 * Launches the camera app to write into a fresh temporary JPEG in the cache dir, then hands that
 * file's path back to the caller. The path is the only state. It is saved in onSaveInstanceState
 * and read back in onCreate, so a recreated activity still knows where the camera wrote. A cancel
 * or failure deletes the file and finishes with no extra.
 */
package com.zentatix.orange.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Takes one document photo with the device's camera and returns RESULT_OK with the saved file's
 * path in the "picture" extra.
 */
public class CameraScanner extends AppCompatActivity {
    /**
     * Request code matching the launch in onCreate; any other result is treated like a cancel.
     */
    int CAMERA_REQUEST = 1883;
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated while the camera is open, only the path is restored; launching again
        // would start a second capture into another file.
        if (savedInstanceState != null) {
            file = new File(savedInstanceState.getString("picture"));
            return;
        }
        try {
            // A new file for each photo: the form keeps the earlier ones.
            file = File.createTempFile("doc", ".jpg", getCacheDir());
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (IOException e) {
            // If the temp file can't be created, the activity ends without setResult, so the
            // caller receives RESULT_CANCELED.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picture", file.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().putExtra("picture", file.getAbsolutePath()));
        } else {
            // A cancelled or failed shot deletes its temp file so unused files do not pile up in
            // the cache.
            file.delete();
        }
        finish();
    }
}
