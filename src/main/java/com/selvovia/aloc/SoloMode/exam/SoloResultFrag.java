/*
 * Shows the outcome of a finished solo quest. onCreateView inflates the layout and wires three
 * buttons: two launch activities and one swaps the review fragment into the shared container.
 * onActivityCreated then reads the score and stats from the fragment arguments and fills the
 * result texts. It also picks a presentation based on the score: a score of 7 or more gets the
 * no-whip picture and applause, and anything lower gets one of three random whip pictures and
 * sounds. Each MediaPlayer it creates releases itself in a completion listener.
 */
package com.selvovia.aloc.SoloMode.exam;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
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
import com.selvovia.aloc.SoloMode.student.SoloActivity;
import com.selvovia.aloc.SoloMode.student.SoloTable;

import io.fabric.sdk.android.Fabric;

import java.util.Random;

public class SoloResultFrag extends Fragment {

    /**
     * These hold values copied from the arguments in onActivityCreated; without arguments, score
     * stays 0 and the strings stay null.
     */
    int score;
    String accuracy, accuracySpeed, overallSpeed, rank;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fabric is set up again each time this view is created.
        Fabric.with(getActivity(), new Crashlytics());

        View view = inflater.inflate(R.layout.fragment_exam_result_solo, container, false);

        // The toolbar belongs to the host activity, so this title and logo stay after the fragment
        // is replaced.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Quest Result");
        toolbar.setLogo(R.drawable.ic_action_bargraph);


        Button btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starting the activity without finishing the current one leaves this result
                // screen on the activity back stack.
                Intent intent = new Intent(getActivity(), SoloActivity.class);
                startActivity(intent);
            }
        });

        Button btnCheckRank = (Button) view.findViewById(R.id.btnCheckRank);
        btnCheckRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SoloTable.class);
                startActivity(intent);
            }
        });

        Button btnReview = (Button) view.findViewById(R.id.btnReview);
        btnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExamReviewFrag fragment = new ExamReviewFrag();
                // The replace is not added to the back stack, so pressing back from the review
                // does not return to these results.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragrament_container, fragment);
                fragmentTransaction.commit();
            }
        });

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            score = b.getInt("score", 0);
            accuracy =  b.getString("accuracy", null);
            accuracySpeed =  b.getString("accuracySpeed", null);
            overallSpeed =  b.getString("overallSpeed", null);
            rank =  b.getString("rank", null);
        }

        // The views are found through the activity. This works because onActivityCreated runs
        // after the view returned by onCreateView has been attached to the container.
        TextView tvScore = (TextView) getActivity().findViewById(R.id.tvScore);
        // The score is always shown against a fixed total of 15.
        tvScore.setText("Score: " + score + " /15");

        TextView tvAccuracy = (TextView) getActivity().findViewById(R.id.tvAccuracy);
        tvAccuracy.setText("Accuracy: " + accuracy + " %");

        TextView tvAccuracySpeed = (TextView) getActivity().findViewById(R.id.tvAccuracySpd);
        tvAccuracySpeed.setText("Accuracy Speed: " + accuracySpeed + " sec/question");

        TextView tvOverallSpeed = (TextView) getActivity().findViewById(R.id.tvOverallSpd);
        tvOverallSpeed.setText("Overall Speed: " + overallSpeed + " sec/question");

        TextView tvRank = (TextView) getActivity().findViewById(R.id.tvRank);
        tvRank.setText("Rank: " + rank);

        TextView tvMessage1 = (TextView) getActivity().findViewById(R.id.tvMessage1);
        TextView tvPointAcquire = (TextView) getActivity().findViewById(R.id.tvPointAcquire);
        ImageView ivPhoto = (ImageView) getActivity().findViewById(R.id.ivPhoto);

        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The username is fed to the format strings below as their argument.
        String username = settings.getString("username", null);

        Resources res = getResources();
        // There are three point tiers: 10 to 15 gets point_acquire_1, 7 to 9 gets point_acquire_2,
        // and anything below 7 gets point_acquire_3. For example, a score of 8 fails the first
        // test and passes the second.
        if(score >= 10) {
            tvPointAcquire.setText(Html.fromHtml(res.getString(R.string.point_acquire_1)));
        }else if(score >= 7){
            tvPointAcquire.setText(Html.fromHtml(res.getString(R.string.point_acquire_2)));
        }else{
            tvPointAcquire.setText(Html.fromHtml(res.getString(R.string.point_acquire_3)));
        }

        // This pass mark is the same as the lower bound of the second point tier, so a score of
        // exactly 7 counts as a success.
        if(score >= 7){

            // get no-whip picture resource and applause sound
            tvMessage1.setText(Html.fromHtml(String.format(res.getString(R.string.solo_result_message1_success))));
            String message = Html.fromHtml(String.format(res.getString(R.string.solo_result_message2_success), username)).toString();
            ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.nowhip));

            Toast toast =   Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // The applause plays once and releases its player on completion, which frees the
            // native media resources.
            MediaPlayer mp3 = MediaPlayer.create(getActivity(), R.raw.applause);
            mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mp3.start();

        }else{

            // get whip picture resource and sound
            tvMessage1.setText(Html.fromHtml(String.format(res.getString(R.string.solo_result_message1_fail), username)));
            String message = Html.fromHtml(String.format(res.getString(R.string.solo_result_message2_fail))).toString();

            Random random = new Random();
            // nextInt(3) picks 0, 1 or 2 evenly. Cases 0 and 1 play a sound that repeats through
            // getSound, while case 2 plays the punches sound once.
            int radNumb = random.nextInt(3); // 0 or 1 or 2

            switch (radNumb) {
                case 0:
                    ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.whip1));
                    getSound("whip1");

                    break;
                case 1:
                    ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.whip2));
                    getSound("whip2");
                    break;

                case 2:
                    ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.whip3));
                    MediaPlayer mp3 = MediaPlayer.create(getActivity(), R.raw.whip_punches);
                    mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                        }
                    });
                    mp3.start();
                    break;
            }

            // The fail toast appears after the picture and sound have been started.
            Toast toast =   Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Picks a whip sound resource by name and plays it three times in total before releasing the
     * player.
     */
    private void getSound(String soundName){
        MediaPlayer mp = null;
        // The counter is a one-element array because the anonymous listener can only capture
        // effectively final locals, and the array lets it change the value.
        final int count[] = { 0 };

        if(soundName == "whip1"){
            mp = MediaPlayer.create(getActivity(), R.raw.whip1);
        }else if(soundName == "whip2"){
            mp = MediaPlayer.create(getActivity(), R.raw.whip2);
        }

        // replay the sound a limited number of times
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mediaPlayer) {

                // Worked through: the first completion sees 0, restarts and sets 1; the second
                // sees 1, restarts and sets 2; the third sees 2 and releases. That gives three
                // plays in total.
                if (count[0] < 2) {
                    mediaPlayer.start();
                    count[0] = count[0] + 1; // increment value of count by 1 everytime this method is called
                } else {
                    mediaPlayer.release();
                }
            }
        });

        mp.start();
    }
}
