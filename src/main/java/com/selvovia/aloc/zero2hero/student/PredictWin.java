package com.selvovia.aloc.zero2hero.student;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.selvovia.aloc.R;

/**
 * Activity hosting PredictWinFrag in fragrament_container, with no arguments, unlike the "called"
 * path from MyPredictionFrag.
 */
public class PredictWin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predict_win);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_cart);
        setSupportActionBar(toolbar);
        PredictWinFrag fragment = new PredictWinFrag();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace keeps a single fragment in the container.
        fragmentTransaction.replace(R.id.fragrament_container, fragment);
        fragmentTransaction.commit();

    }

}
