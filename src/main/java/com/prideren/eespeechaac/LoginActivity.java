/*
 * Entry screen for Firebase email and password authentication. onCreate skips the form when a
 * session already exists. Otherwise both buttons share onClick, which reads and checks the fields,
 * then starts sign-in or account creation. Each asynchronous result either moves on through
 * goToMain or shows a toast. After an account is created, its profile record is written before the
 * screen leaves.
 */
package com.prideren.eespeechaac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

/**
 * Launcher. Signs in with email and password, or creates an account and stores its
 * users/{uid}/credentials (email, name), then opens MainActivity. A user who is already signed in
 * goes straight to MainActivity.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    final FirebaseAuth auth = FirebaseAuth.getInstance();
    final FirebaseDatabase database = FirebaseDatabase.getInstance();

    EditText emailText;
    EditText passwordText;
    EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means the field views are never looked up in this case.
        if (auth.getCurrentUser() != null) {
            goToMain();
            return;
        }

        setContentView(R.layout.activity_login);

        emailText = findViewById(R.id.editEmail);
        passwordText = findViewById(R.id.editPassword);
        nameText = findViewById(R.id.editName);

        final Button btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(this);

        final Button btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed, but the password is used exactly as typed, since spaces may be
        // part of it.
        final String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();

        if (v.getId() == R.id.btnSignIn) {
            // Empty fields are caught here, so Firebase is never called with them.
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter your email and password", Toast.LENGTH_SHORT).show();
                return;
            }
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        goToMain();
                    } else {
                        Toast.makeText(LoginActivity.this, "Sign in failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if (v.getId() == R.id.btnSignUp) {
            final String name = nameText.getText().toString().trim();
            // Sign-up also needs the name, which is stored with the credentials.
            if (email.isEmpty() || password.isEmpty() || name.isEmpty()) {
                Toast.makeText(this, "Please enter your name, email and password", Toast.LENGTH_SHORT).show();
                return;
            }
            auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Creating the account signs it in. Contacts, chat and share screens read
                        // these credentials; ContactsActivity finds users by credentials/email.
                        HashMap<String, Object> credentials = new HashMap<>();
                        credentials.put("email", email);
                        credentials.put("name", name);
                        // goToMain is called without waiting for this write to finish.
                        database.getReference().child("users").child(auth.getCurrentUser().getUid())
                                .child("credentials").setValue(credentials);
                        goToMain();
                    } else {
                        Toast.makeText(LoginActivity.this, "Sign up failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * finish removes the login screen from the back stack, so pressing Back in MainActivity does
     * not return here.
     */
    private void goToMain() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }
}
