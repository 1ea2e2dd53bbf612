/*
 * Hosts a PublicProfileFrag that shows the profile of the user whose id arrives in the usersid
 * intent extra, passing that id on as a fragment argument.
 */
package com.selvovia.aloc.friendfinder;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;

import io.fabric.sdk.android.Fabric;

public class Profile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_user);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        // Falls back to 0 when the extra is missing, and the value is passed on unchanged.
        int usersID = i.getIntExtra("usersid", 0);
        PublicProfileFrag publicProfileFrag = new PublicProfileFrag();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragrament_container, publicProfileFrag);
        fragmentTransaction.commit();
        // commit only schedules the transaction, so these arguments are attached before the
        // fragment's onCreateView reads them.
        Bundle bundle = new Bundle();
        bundle.putInt("usersid", usersID);
        publicProfileFrag.setArguments(bundle);
    }

}
