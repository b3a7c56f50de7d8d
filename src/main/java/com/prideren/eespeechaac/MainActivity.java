package com.prideren.eespeechaac;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import layout.ButtonFragment;
import layout.ChatFragment;
import layout.MoreFragment;

/**
 * Hosts the Buttons, Chat and More screens in R.id.frame_layout, starting with Buttons.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Button btnButtons = findViewById(R.id.btnButtons);
        btnButtons.setOnClickListener(this);

        final Button btnChat = findViewById(R.id.btnChat);
        btnChat.setOnClickListener(this);

        final Button btnMore = findViewById(R.id.btnMore);
        btnMore.setOnClickListener(this);

        // On re-creation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            showFragment(ButtonFragment.newInstance());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnButtons) {
            showFragment(ButtonFragment.newInstance());
        }
        if (v.getId() == R.id.btnChat) {
            showFragment(ChatFragment.newInstance());
        }
        if (v.getId() == R.id.btnMore) {
            showFragment(MoreFragment.newInstance());
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Drops pages opened inside a tab (edit, sub buttons...), so Back cannot bring them back
        // on top of the newly chosen tab.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_layout, fragment);
        transaction.commit();
    }
}
