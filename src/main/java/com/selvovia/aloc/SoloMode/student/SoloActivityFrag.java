/*
 * Shows the solo rules screen, with three rule checkboxes whose text is rendered from HTML
 * strings, and a button that starts play. Each press of the button draws a random number and
 * starts either SplashCeleb or SoloStarter from it.
 */
package com.selvovia.aloc.SoloMode.student;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.splash.SplashCeleb;

import io.fabric.sdk.android.Fabric;

import java.util.Random;

public class SoloActivityFrag extends Fragment {

    /**
     * Empty public constructor that the framework uses to re-create the fragment.
     */
    public SoloActivityFrag(){};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Fabric.with(getActivity(), new Crashlytics());
        View rootView = inflater.inflate(R.layout.fragment_solo_activity, container, false);

        final CheckBox ckbSoloRule3 = (CheckBox)rootView.findViewById(R.id.ckbRule3);
        // The rule strings go through Html.fromHtml so they can hold markup.
        ckbSoloRule3.setText(Html.fromHtml(getString(R.string.solo_rules3)));

        final CheckBox ckbSoloRule5 = (CheckBox)rootView.findViewById(R.id.ckbRule5);
        ckbSoloRule5.setText(Html.fromHtml(getString(R.string.solo_rules5)));

        final CheckBox ckbSoloRule6 = (CheckBox)rootView.findViewById(R.id.ckbRule6);
        ckbSoloRule6.setText(Html.fromHtml(getString(R.string.solo_rules6)));


        // The checkboxes are not read here; the button acts whether or not they are ticked.
        Button btnRealm = (Button)rootView.findViewById(R.id.btnSoloReam);
        btnRealm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int num = new Random().nextInt(5); // this will randomly generate ints between 0 and 4
                // Only the value 1 of the five leads to SplashCeleb, about one press in five. The
                // other four values, 0, 2, 3 and 4, start SoloStarter.
                if(num == 1){
                    //start the celebrity realm
                    Intent intent = new Intent (getActivity(), SplashCeleb.class);
                    // Started without finish, so Back returns to this screen.
                    startActivity(intent);
                }
                else{
                    //start the mode that normal users have access to
                    Intent intent = new Intent (getActivity(), SoloStarter.class);
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }
}
