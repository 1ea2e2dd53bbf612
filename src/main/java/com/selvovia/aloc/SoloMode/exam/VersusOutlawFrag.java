/*
 * Builds the pre-exam screen that sets the student against an outlaw. onCreateView reads the
 * subject from "MyPrefsExams" and the username and photo path from "MyPrefs". It shows a subject
 * hint and a randomly chosen taunt, loads the student photo through Universal Image Loader, and
 * wires the start button to swap in ExamRoomFrag. onActivityCreated reads the outlaw type from the
 * "key" argument, sets its picture, and fills the versus line. Names are given a capital first
 * letter before display.
 */
package com.selvovia.aloc.SoloMode.exam;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.Random;

public class VersusOutlawFrag extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Fabric.with(getActivity(), new Crashlytics());

        View view = inflater.inflate(R.layout.fragment_versus_outlaw, container, false);

        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE);
        String subject = settings.getString("subject", null);

        SharedPreferences std_settings = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String username = std_settings.getString("username", null);


        TextView tvSubjectHints = (TextView) view.findViewById(R.id.tvSubjectHints);
        // The hint is computed before the subject is capitalized because the switch cases are
        // lower-case; "English" would fall through to the default hint.
        tvSubjectHints.setText(displaySubjectHint(subject));

        username = upperCaseFirstWord(username);
        subject = upperCaseFirstWord(subject);

        TextView tvVersusMessage = (TextView) view.findViewById(R.id.tvVersusMessage);
        // Html.fromHtml lets the chosen message resource carry markup.
        tvVersusMessage.setText(Html.fromHtml(versusMessage(subject, username)));

        // UNIVERSAL IMAGE LOADER SETUP
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();

        // The ImageLoader singleton is configured with the application context and with defaults
        // that cache images both in memory and on disk.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity().getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);
        // END - UNIVERSAL IMAGE LOADER SETUP
        ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        // The photo URL is the base_url resource followed by the stored photo path.
        String photoURL = getString(R.string.base_url) +  std_settings.getString("photo", null);
        ImageLoader.getInstance().displayImage(photoURL, ivPhoto);

        Button btnStartTest = (Button) view.findViewById(R.id.btnStartTest);
        btnStartTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExamRoomFrag fragment = new ExamRoomFrag();
                FragmentTransaction fragmentTransaction =  getFragmentManager().beginTransaction();
                // Not adding this to the back stack means back does not lead from the exam room to
                // this screen.
                fragmentTransaction.replace(R.id.fragrament_container, fragment);
                fragmentTransaction.commit();
            }
        });
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments this stays empty, so no outlaw branch matches and imvOutlaw keeps
        // whatever the layout gives it.
        String outlawType = "";

        Bundle b = getArguments();
        if (b != null) {
            outlawType = b.getString("key", null);
        }

        // getView() returns the view inflated in onCreateView.
        ImageView imvOutlaw = (ImageView) getView().findViewById(R.id.imvOutlaw);
        // Only "kaju", "copi-copi" and "mumuni" change the picture; any other value leaves it as
        // it is.
        if (outlawType.equals("kaju")) {
            imvOutlaw.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.outlaw_kaju));
        }else if (outlawType.equals("copi-copi")) {
            imvOutlaw.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.outlaw_copi_copi));
        }else if (outlawType.equals("mumuni")) {
            imvOutlaw.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.outlaw_mumu_ni));
        }

        TextView tvVersus = (TextView) getView().findViewById(R.id.tvVersus);

        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String username = settings.getString("username", null);

        Resources res = getResources();
        outlawType = upperCaseFirstWord(outlawType);
        username = upperCaseFirstWord(username);
        // solo_versus takes the username first and then the outlaw name; "kaju" is shown as
        // "Kaju".
        tvVersus.setText(String.format(res.getString(R.string.solo_versus), username, outlawType));
    }

    /**
     * Only the first character is upper-cased and the rest stays as it is, so "copi-copi" becomes
     * "Copi-copi"; an empty string is returned unchanged.
     */
    private String upperCaseFirstWord(String word) {

        if(!word.equals("")){
            return   word.substring(0,1).toUpperCase() +
                    word.substring(1);
        }
        return word;
    }

    private String displaySubjectHint(String subject){
        String message;

        // A switch on a String compares by equals, so only exact lower-case names get their own
        // hint.
        switch (subject) {
            case "english":
                message = String.format(getString(R.string.solo_versus_english));
                break;

            case "physics":
                message = String.format(getString(R.string.solo_versus_physics));
                break;
            default:
                message = String.format(getString(R.string.solo_versus_subject_default));
        }
        return message;
    }

    private String versusMessage(String subject, String username){

        Resources res = getResources();

        Random random = new Random();
        // nextInt(4) picks one of four taunts evenly. Message 2 takes no argument, messages 1 and
        // 4 take the subject, and message 3 takes the username and then the subject.
        int radNumb = random.nextInt(4); // 0 to 3
        String txtDisplayed = "";

        switch (radNumb) {
            case 0:
                txtDisplayed =  String.format(res.getString(R.string.solo_versus_message1), subject);
                break;
            case 1:
                txtDisplayed =  String.format(getString(R.string.solo_versus_message2));
                break;

            case 2:
                txtDisplayed =  String.format(res.getString(R.string.solo_versus_message3), username, subject );
                break;
            case 3:
                txtDisplayed =  String.format(res.getString(R.string.solo_versus_message4), subject);
                break;
        }

        return txtDisplayed;
    }
}
