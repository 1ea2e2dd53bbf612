package com.selvovia.aloc.SoloMode.student;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.SoloMode.exam.CreateTestFrag;

import io.fabric.sdk.android.Fabric;

/**
 * Shell for a solo quest: a toolbar the quest fragments retitle, and a container that starts with
 * CreateTestFrag. Each fragment then replaces the container with the next step.
 */
public class SoloStarter extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_solo_starter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_shield);
        setSupportActionBar(toolbar);

        CreateTestFrag fragment = new CreateTestFrag();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragrament_container, fragment);
        fragmentTransaction.commit();
    }
}
