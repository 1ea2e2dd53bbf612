/*
 * Shows three outlaw image buttons, and a tap on any of them replaces this screen with
 * VersusOutlawFrag. The "key" argument tells that fragment which one was picked: "kaju",
 * "copi-copi" or "mumuni".
 */
package com.selvovia.aloc.SoloMode.exam;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;

import io.fabric.sdk.android.Fabric;

public class PickOutlawFrag extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Fabric.with(getActivity(), new Crashlytics());
        View myView = inflater.inflate(R.layout.fragment_pick_outlaw, container, false);
        ImageButton ibtnKaju = (ImageButton) myView.findViewById(R.id.ibtnKaju);
        // All three buttons share onClick, which tells them apart by view id.
        ibtnKaju.setOnClickListener(this);

        ImageButton ibtnCopi = (ImageButton) myView.findViewById(R.id.ibtnCopi);
        ibtnCopi.setOnClickListener(this);

        ImageButton ibtnMumuni = (ImageButton) myView.findViewById(R.id.ibtnMumuni);
        ibtnMumuni.setOnClickListener(this);

        return myView;
    }

    @Override
    public void onClick(View v) {
        VersusOutlawFrag fragment = new VersusOutlawFrag();
        // Replace this screen with the versus screen
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragrament_container, fragment);
        fragmentTransaction.commit();

        // These arguments are set after commit, which works because commit only schedules the
        // replace; the fragment is not attached until this click handler has returned.
        Bundle bundle = new Bundle();
        if (v.getId() == R.id.ibtnKaju) {
            bundle.putString("key", "kaju");
            fragment.setArguments(bundle);
        }
        else if (v.getId() == R.id.ibtnCopi){
            bundle.putString("key","copi-copi");
            fragment.setArguments(bundle);
        }
        else if (v.getId() == R.id.ibtnMumuni) {
            bundle.putString("key","mumuni");
            fragment.setArguments(bundle);
        }
    }
}
