package com.prideren.eespeechaac;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import layout.ButtonFragment;

/**
 * Lets the user pick one of their buttons to send in a chat. ButtonFragment does the rest: its
 * back button finishes, a button with sub-buttons opens them in R.id.frame_loadButtons_layout, and
 * a leaf button is returned as the Parcelable extra "selectedBtn" with RESULT_OK.
 */
public class LoadButtonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_button);

        if (savedInstanceState == null) {
            ButtonFragment fragment = ButtonFragment.newInstance();
            // Must be set before the fragment's view is created: addButtonListener reads it.
            fragment.isFromLoadButtonActivity = true;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_loadButtons_layout, fragment);
            transaction.commit();
        }
    }
}
