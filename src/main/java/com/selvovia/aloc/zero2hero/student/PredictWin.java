/*
 * Hosts the prediction screens: sets a toolbar with a logo as the action bar, configures the
 * shared ImageLoader with memory and disk caching, then puts a new PredictWinFrag into the
 * fragment container.
 */
package com.selvovia.aloc.zero2hero.student;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.selvovia.aloc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PredictWin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predict_win);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_cart);
        setSupportActionBar(toolbar);

        // The fragments display contender photos, so the shared ImageLoader is set up here.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // init configures the process-wide singleton, so it has to run before any fragment calls
        // displayImage.
        ImageLoader.getInstance().init(config);

        // savedInstanceState is not consulted, so each creation, recreation included, replaces the
        // container's content with a new PredictWinFrag that has no arguments.
        PredictWinFrag fragment = new PredictWinFrag();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragrament_container, fragment);
        fragmentTransaction.commit();

    }

}
