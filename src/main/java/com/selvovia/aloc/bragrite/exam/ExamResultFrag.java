/*
 * Shows the result of a quiz taken against an opponent, using values read from the fragment
 * arguments, and offers buttons to leave or to open the ranking table. onCreateView inflates the
 * layout, retitles the activity's shared toolbar and wires the two buttons. onActivityCreated then
 * copies the arguments into fields and fills in the texts, rating bars and image according to the
 * status value. That second step finds its views through the activity, so it relies on the
 * lifecycle having already run onCreateView and attached its view. Three outcomes are handled: a
 * win, a loss, and any other status, which is shown as the opponent not having played yet.
 */
package com.selvovia.aloc.bragrite.exam;

import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.bragrite.student.BragTableFrag;

import io.fabric.sdk.android.Fabric;

public class ExamResultFrag extends Fragment {

    // Store instance variables
    float ranking, subjectRank, subjectRank2;
    /**
     * score and score2 appear only in the win message, and rawScore only in the last branch;
     * threshold is changed in place while the win message is chosen.
     */
    int score, score2, threshold, rawScore;
    String status,opponentName, disUserSex, disUserName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate view
        Fabric.with(getActivity(), new Crashlytics());
        // The view is inflated without attaching it (false) because the framework adds the
        // returned view to container itself.
        View view = inflater.inflate(R.layout.fragment_exam_result_brag, container, false);

        // Set title bar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the host activity, so this title and logo stay in place after the
        // fragment is replaced unless the next screen sets its own.
        toolbar.setTitle("Quiz Result");
        toolbar.setLogo(R.drawable.ic_action_bargraph);

        // define the 2 buttons
        Button btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the hosting activity
                getActivity().finish();
            }
        });

        Button btnCheckRank = (Button) view.findViewById(R.id.btnCheckRank);
        btnCheckRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BragTableFrag fragment = new BragTableFrag();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // replace removes this fragment from the container and shows the ranking table; no
                // back stack entry is added, so Back does not return to this result.
                fragmentTransaction.replace(R.id.fragrament_container, fragment);

                // Commit the transaction
                fragmentTransaction.commit();
            }
        });

        // Return the completed view to render on screen
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Receive arguments and set the fields
        Bundle bundle = getArguments();
        // Without a bundle, or for any missing key, the numbers default to zero and the strings to
        // null.
        if (bundle != null){
            score = bundle.getInt("score",0);
            score2 = bundle.getInt("score2", 0);
            threshold = bundle.getInt("threshold", 0);
            rawScore = bundle.getInt("rawScore", 0);
            ranking = bundle.getFloat("ranking", 0);
            subjectRank = bundle.getFloat("subjectRank", 0);
            subjectRank2 = bundle.getFloat("subjectRank2", 0);
            status = bundle.getString("status", null);
            opponentName = bundle.getString("opponentName", null);
            disUserName = bundle.getString("disUserName", null);
            disUserSex = bundle.getString("disUserSex", null);
        }

        // Define general stuff
        Resources res = getResources();
        TextView tvScore = (TextView) getActivity().findViewById(R.id.tvScore);
        TextView tvMessage3 = (TextView) getActivity().findViewById(R.id.tvMessage3);
        TextView tvScore2 = (TextView) getActivity().findViewById(R.id.tvScore2);
        TextView tvMessage1 = (TextView) getActivity().findViewById(R.id.tvMessage1);
        TextView tvMessage2 = (TextView) getActivity().findViewById(R.id.tvMessage2);
        RatingBar ratingBar = (RatingBar) getActivity().findViewById(R.id.ratingBar);
        RatingBar ratingBar2 = (RatingBar) getActivity().findViewById(R.id.ratingBar2);
        ImageView ivPhoto = (ImageView) getActivity().findViewById(R.id.ivPhoto);

        // Status is compared exactly and case-sensitively; any value other than "WINNER" or
        // "LOSER" falls through to the last branch.
        if (status.equals("WINNER")) {
            ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.congratulation));
            tvScore.setText("Your Rank: [ " + subjectRank + " ]");
            tvScore2.setText(opponentName + " Rank: [ " + subjectRank2 + " ]");
            tvMessage1.setText(Html.fromHtml(String.format
                    (res.getString(R.string.brag_result_message1_win))));
            tvMessage2.setText(Html.fromHtml(String.format(
                    res.getString(R.string.brag_result_message2_win), disUserName, opponentName, score, score2)));
            // First split bar if th above acceptable level
            if (threshold > 0) {
                tvMessage3.setText(
                        Html.fromHtml(String.format(res.getString(R.string.brag_result_message3_win_th1),
                        threshold)));
            } else {
                // Second annotate new threshold placement on absolute scale
                threshold += 120;
                // Traced: a threshold of -50 becomes 70 and selects the second message, showing
                // 70; -130 becomes -10 and selects the third message, which has no number; exactly
                // -120 becomes 0 and also goes to the third.
                if (threshold > 0) {
                    tvMessage3.setText(
                            Html.fromHtml(String.format(res.getString(R.string.brag_result_message3_win_th2),
                                    threshold)));
                } else {
                    // When already at max
                    tvMessage3.setText(
                            Html.fromHtml(String.format(res.getString(R.string.brag_result_message3_win_th3))));
                }
            }
            // The rank is divided by 20 in float arithmetic, so a rank of 70 gives 3.5 on the bar.
            ratingBar.setRating(subjectRank / 20);
            ratingBar2.setRating(subjectRank2 / 20);
        } else if (status.equals("LOSER")) {
            ivPhoto.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.got_beaten));
            tvScore.setText("Your Rank: [ " + subjectRank + " ]");
            tvScore2.setText(opponentName + " Rank: [ " + subjectRank2 + " ]");
            tvMessage1.setText(Html.fromHtml(String.format
                    (res.getString(R.string.brag_result_message1_lose))));
            tvMessage2.setText(Html.fromHtml(String.format(
                    res.getString(R.string.brag_result_message2_lose), disUserName, opponentName)));
            // Set name salutation based on sex
            String salutation;
            // Any other value, including lowercase "m", takes the second salutation.
            if (disUserSex.equals("M")) {
                salutation = "Dude";
            } else {
                salutation = "Babe";
            }
            tvMessage3.setText(
                    Html.fromHtml(String.format(res.getString(R.string.brag_result_message3_lose),
                            opponentName,salutation)));
            ratingBar.setRating(subjectRank / 20);
            ratingBar2.setRating(subjectRank2 / 20);
        } else {
            // The opponent's image, score and rating bar are hidden, leaving only the user's own
            // raw score and rating.
            ivPhoto.setVisibility(View.GONE);
            tvScore2.setVisibility(View.GONE);
            ratingBar2.setVisibility(View.GONE);
            tvScore.setText("Score: " + rawScore + " /7");
            tvMessage1.setText(Html.fromHtml(String.format
                    (res.getString(R.string.brag_result_message1_null))));
            tvMessage2.setText(Html.fromHtml(String.format(
                    res.getString(R.string.brag_result_message2_null))));
            tvMessage3.setText(
                    Html.fromHtml(String.format(res.getString(R.string.brag_result_message3_null))));

            // This branch uses the overall ranking rather than the subject rank used in the other
            // two; a ranking of 90 gives 4.5.
            ratingBar.setRating(ranking / 20);

            // Remind the user that the opponent has not played yet
            Toast toast= Toast.makeText(getActivity(),
                    opponentName + " not ready, send a Direct Message reminder" , Toast.LENGTH_LONG);

            // The toast is centred on screen with no offset.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

}
