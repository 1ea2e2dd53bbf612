/*
 * Builds the head-to-head screen shown before a brag exam from three preference files. MyPrefs
 * holds the user's own profile, BragChallenge holds the opponent that UsersTaggedFrag's row click
 * writes, and MyPrefsExams holds the exam details. The fragment sets up the shared ImageLoader,
 * then uses typeofuser to decide whether the user appears on the challenger side or the challenged
 * side. Its start button swaps this fragment for ExamRoomFrag in the activity's container.
 */
package com.selvovia.aloc.bragrite.exam;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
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

public class VersusCadetFrag extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Fabric.with(getActivity(), new Crashlytics());
        View view = inflater.inflate(R.layout.fragment_versus_cadet, container, false);

        SharedPreferences preferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String username = preferences.getString("username", null);
        String bragClass = preferences.getString("bragStatus", null);
        String photo = preferences.getString("photo", null);

        SharedPreferences pref = getActivity().getSharedPreferences("BragChallenge", Context.MODE_PRIVATE);
        String photoChallenged = pref.getString("photo", null);
        String usernameChallenged = pref.getString("username", null);
        String opponentClass = pref.getString("opponentclass", null);
        // Paper stands in when no opponent class was stored, so the opponent's class is never
        // formatted as null.
        if(opponentClass == null) opponentClass = "Paper";

        SharedPreferences examPrefs = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE);
        String subject = examPrefs.getString("subject", null);
        String subject2 = examPrefs.getString("subject2", null);
        String status = examPrefs.getString("status", null);
        String status2 = examPrefs.getString("status2", null);
        // typeofuser must be stored before this screen opens, because the equals calls below are
        // made on it directly.
        String typeofuser = examPrefs.getString("typeofuser", null);


        // Memory and disk caching become the default options for later displayImage calls that
        // pass none of their own.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

        ImageView ivChallenged = (ImageView) view.findViewById(R.id.ivChallenged);
        ImageView ivChallenger = (ImageView) view.findViewById(R.id.ivChallenger);

        Resources res = getResources();

        TextView tvChallengerStatus = (TextView) view.findViewById(R.id.tvChallengerStatus);
        TextView tvChallengedStatus = (TextView) view.findViewById(R.id.tvChallengedStatus);
        TextView tvContenders = (TextView) view.findViewById(R.id.tvContenders);

        // For a challenger, the user's own photo, name and bragClass fill the challenger side. The
        // challenged branch swaps the photos, names and classes, but status and subject stay on
        // the challenger line and status2 and subject2 on the challenged line. Any other value
        // leaves the texts and images as the layout defines them.
        if (typeofuser.equals("challenger")){
            String photoURL = getString(R.string.base_url) + photo;
            ImageLoader.getInstance().displayImage(photoURL, ivChallenger);

            photoURL = getString(R.string.base_url) + photoChallenged;
            ImageLoader.getInstance().displayImage(photoURL, ivChallenged);

            // brag_contenders takes the challenger first and the challenged second. If user A
            // challenges B, A is passed before B, and the challenged branch reverses its own two
            // names so the challenger still comes first.
            tvContenders.setText(String.format(res.getString(R.string.brag_contenders), username, usernameChallenged));
            // Html.fromHtml renders the formatted text, so markup inside brag_challenger and
            // brag_challenged shows as styling, and the four arguments are name, class, status and
            // subject.
            tvChallengerStatus.setText(Html.fromHtml(String.format(res.getString(R.string.brag_challenger), username, bragClass, status, subject)));
            tvChallengedStatus.setText(Html.fromHtml(String.format(res.getString(R.string.brag_challenged), usernameChallenged, opponentClass, status2, subject2)));
        } else if (typeofuser.equals("challenged")){
            String photoURL = getString(R.string.base_url) + photo;
            ImageLoader.getInstance().displayImage(photoURL, ivChallenged);

            photoURL = getString(R.string.base_url) + photoChallenged;
            ImageLoader.getInstance().displayImage(photoURL, ivChallenger);

            tvContenders.setText(String.format(res.getString(R.string.brag_contenders), usernameChallenged, username));
            tvChallengerStatus.setText(Html.fromHtml(String.format(res.getString(R.string.brag_challenger), usernameChallenged, opponentClass, status, subject)));
            tvChallengedStatus.setText(Html.fromHtml(String.format(res.getString(R.string.brag_challenged), username, bragClass, status2, subject2)));
        }

        Button btnStartTest = (Button) view.findViewById(R.id.btnStartTest);
        btnStartTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment;
                fragment = new ExamRoomFrag();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // The transaction has no addToBackStack call, so Back does not return to this
                // screen through the fragment back stack.
                fragmentTransaction.replace(R.id.fragrament_container, fragment);
                fragmentTransaction.commit();
            }
        });

        return view;
    }
}
