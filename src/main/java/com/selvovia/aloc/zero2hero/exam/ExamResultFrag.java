/*
 * Shows the end-of-quiz screen. It reads the score passed in the fragment arguments, prints it
 * against a total of 7, and picks one of three messages and toasts by score band. The rank button
 * closes the hosting activity and opens Zero2HeroActivity on its "examBoard" view. The result
 * views are found through the activity, which can only see them once this fragment's view is
 * attached, so the filling happens in onActivityCreated rather than onCreateView.
 */
package com.selvovia.aloc.zero2hero.exam;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.zero2hero.student.Zero2HeroActivity;

import io.fabric.sdk.android.Fabric;

public class ExamResultFrag extends Fragment {

    /**
     * Score taken from the "score" argument; it stays 0 when the fragment was created without
     * arguments.
     */
    int score;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        Fabric.with(getActivity(), new Crashlytics());

        View view = inflater.inflate(R.layout.fragment_exam_result_zh, container, false);

        // The toolbar belongs to the hosting activity, so this title and logo stay until another
        // screen sets its own.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Result");
        toolbar.setLogo(R.drawable.ic_action_bargraph);

        Button btnCheckRank = (Button) view.findViewById(R.id.btnCheckRank);


        btnCheckRank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // finish() only schedules the close, so getActivity() still returns the activity
                // for building the intent on the next line.
                getActivity().finish();
                Intent intent = new Intent(getActivity(), Zero2HeroActivity.class);
                intent.putExtra("type", "examBoard");

                startActivity(intent);

            }
        });




        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        Bundle b = getArguments();
        if (b != null) {

            // A bundle without a "score" key also gives 0, which lands in the lowest band below.
            score = b.getInt("score", 0);


        }

        TextView tvScore = (TextView) getActivity().findViewById(R.id.tvScore);
        tvScore.setText("Your score: " + score + " out of 7");

        TextView tvMessage = (TextView) getActivity().findViewById(R.id.tvMessage);

        ImageView ivPhoto = (ImageView) getActivity().findViewById(R.id.ivPhoto);


        // ExamRoomFrag rewrites "username" in this same preferences file when the final result
        // arrives.
        SharedPreferences pref = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // get the username from the shared preferences
        String username = pref.getString("username", null);


        Resources res = getResources();



        // Bands: 5 and up gets the first message, 3 or 4 the second, and anything lower the third,
        // so a score of 4 shows the second message and the "barely made it out" toast.
        if (score >= 5) {


            tvMessage.setText(Html.fromHtml(String.format(res.getString(R.string.zh_result1_message))));

            ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.nowhip));

            String output = username + " result was outstanding!";
            Toast toast = Toast.makeText(getActivity(), output, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (score >= 3) {

            tvMessage.setText(Html.fromHtml(String.format(res.getString(R.string.zh_result2_message))));


            String output = username + "  barely made it out!";
            ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.nowhip));
            Toast toast = Toast.makeText(getActivity(), output, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {

            // Only this message string receives the username as a format argument; the other two
            // are formatted with no arguments.
            tvMessage.setText(Html.fromHtml(String.format(res.getString(R.string.zh_result3_message), username)));


            String output = username + "  needs to step up performance!";

            ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.nowhip));
            Toast toast = Toast.makeText(getActivity(), output, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }


    }

}
