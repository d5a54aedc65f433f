/*
 * Decides at start whether a login is needed; otherwise it checks the typed credentials against
 * the database. A user already stored in PrefApp skips the form entirely. A successful query
 * stores the matching record as the user, so later starts skip the form too. Both routes end in
 * startMain, which carries the incoming extras to MainActivity and closes this screen.
 */
package com.zentatix.orange.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zentatix.orange.DBase.DBase;
import com.zentatix.orange.DBase.DataSnap;
import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;
import com.zentatix.orange.model.Users;

/**
 * The launcher: a stored agent goes straight on to MainActivity; otherwise the login and password
 * are checked in TTN__ANIMATEUR. The extras it was started with (a tapped notice) go on too.
 */
public class LoginActivity extends AppCompatActivity {
    EditText edit_login;
    EditText edit_password;
    Button btn_login;
    DBase dBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so an agent who is already stored never sees the form.
        if (PrefApp.getUser(getApplicationContext()) != null) {
            startMain();
            return;
        }
        setContentView(R.layout.activity_login);
        dBase = new DBase(getApplicationContext());
        edit_login = findViewById(R.id.edit_login);
        edit_password = findViewById(R.id.edit_password);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (verif()) {
                    // Disabled while the query runs so repeated taps cannot send duplicate
                    // queries; both callbacks enable it again.
                    btn_login.setEnabled(false);
                    // Two child filters: a record must match both the typed login and the typed
                    // password.
                    dBase.collection("TTN__ANIMATEUR").child("TTN__ANIMATEUR.login", edit_login.getText().toString())
                            .child("TTN__ANIMATEUR.password", edit_password.getText().toString())
                            .setOnSingleValueListener(new DBase.OnValueEventListener() {
                                @Override
                                public void onDataChange(DataSnap dataSnap) {
                                    btn_login.setEnabled(true);
                                    // A null snapshot is treated as no match. Otherwise the first
                                    // returned record becomes the stored user, even when several
                                    // match.
                                    if (dataSnap != null) {
                                        Users user = dataSnap.getChildren().get(0).getValue(Users.class);
                                        PrefApp.setUser(getApplicationContext(), user);
                                        startMain();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Identifiant ou mot de passe incorrect", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onCancel(String error) {
                                    btn_login.setEnabled(true);
                                    Toast.makeText(getApplicationContext(), "Erreur de connexion", Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        });
    }

    /**
     * Extras are copied so data the launcher received reaches MainActivity; finish() removes the
     * login screen from the back stack.
     */
    private void startMain() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    /**
     * The login is checked first, so with both fields empty only the login shows the error.
     * Returns true only when neither field is empty. Text is not trimmed, so a single space counts
     * as filled.
     */
    private boolean verif() {
        if (edit_login.getText().toString().isEmpty())
            edit_login.setError("champ vide !");
        else if (edit_password.getText().toString().isEmpty())
            edit_password.setError("champ vide !");
        else return true;
        return false;
    }
}
