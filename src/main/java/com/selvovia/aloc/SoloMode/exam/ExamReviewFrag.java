/*
 * Walks the user through the answered questions stored in dbQuestionReview, one per screen.
 * onCreateView reads the question count, shows question 1 and wires the buttons. Next advances
 * counter and calls setQuestionDetails for that number, and once counter passes the count the
 * activity is finished. setQuestionDetails fills the views, checks the user's choice and colours
 * the correct choice blue.
 */
package com.selvovia.aloc.SoloMode.exam;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.databasehandler.Question;
import com.selvovia.aloc.databasehandler.dbQuestionReview;
import com.selvovia.aloc.helperFunctions;

import io.fabric.sdk.android.Fabric;

public class ExamReviewFrag extends Fragment {
    TextView tvSubject,tvQuestion, tvSection;
    RadioButton rdOptionA, rdOptionB, rdOptionC,rdOptionD;
    /**
     * 1-based number of the question on screen; it goes straight to db.getQuestion, so questions
     * are fetched as 1 through totalQuestion.
     */
    int counter =1;
    int totalQuestion;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        Fabric.with(getActivity(), new Crashlytics());
        View myView = inflater.inflate(R.layout.fragment_exam_review, container, false);
        // The toolbar belongs to the hosting activity's layout, not to this fragment's view.
        Toolbar tool = (Toolbar) getActivity().findViewById(R.id.toolbar);
        tool.setTitle("Quest Correction");
        tool.setLogo(R.drawable.ic_action_bargraph);

        tvSubject = (TextView) myView.findViewById(R.id.tvSubject);
        tvQuestion = (TextView) myView.findViewById(R.id.tvQuestion);
        tvSection = (TextView) myView.findViewById(R.id.tvSection);
        rdOptionA = (RadioButton) myView.findViewById(R.id.rdOptionA);
        rdOptionB = (RadioButton) myView.findViewById(R.id.rdOptionB);
        rdOptionC = (RadioButton) myView.findViewById(R.id.rdOptionC);
        rdOptionD = (RadioButton) myView.findViewById(R.id.rdOptionD);

        final dbQuestionReview db = new dbQuestionReview(getActivity());
        totalQuestion = db.getQuestionCount();
        setQuestionDetails(db,1);

        Button btnNext = (Button) myView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counter++;
                // Example: with three questions, clicks show questions 2 and 3, and the third
                // click makes counter 4, which finishes the activity instead of loading a fourth
                // question.
                if (counter > totalQuestion) {
                    getActivity().finish();
                    Toast toast = Toast.makeText(getActivity(), "Test review over. We hope you learnt something", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else setQuestionDetails(db, counter);
            }
        });

        Button btnQuit = (Button) myView.findViewById(R.id.btnQuit);
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return myView;
    }

    private void setQuestionDetails(dbQuestionReview db, int num) {
        Question questiontSet = db.getQuestion(num);
        tvSubject.setText(helperFunctions.upperCaseFirstWord(questiontSet.getSubject()) + " Realm");
        tvQuestion.setText(Html.fromHtml(questiontSet.getID()+") " + helperFunctions.upperCaseFirstWord(questiontSet.getQuestion())));
        // An empty section hides the row, so a section shown for one question does not linger on
        // the next.
        if (!questiontSet.getSection().equals("")) {
            tvSection.setVisibility(View.VISIBLE);
            tvSection.setText(helperFunctions.upperCaseFirstWord(questiontSet.getSection()));
        }else tvSection.setVisibility(View.GONE);
        rdOptionA.setText(questiontSet.getOptionA());
        rdOptionB.setText(questiontSet.getOptionB());
        rdOptionC.setText(questiontSet.getOptionC());
        rdOptionD.setText(questiontSet.getOptionD());

        // Both answers are compared as the single letters a to d; ourAnswer is the correct one,
        // yourAnwer the user's choice.
        String ourAnswer = questiontSet.getOurAns();
        String yourAnwer = questiontSet.getYourAns();

        ((RadioGroup) rdOptionA.getParent()).clearCheck();
        // The RadioGroup was cleared just above because it keeps the previous question's check; an
        // answer other than a to d leaves every option unchecked.
        if (yourAnwer.equals("a")) rdOptionA.setChecked(true);
        else if (yourAnwer.equals("b")) rdOptionB.setChecked(true);
        else if (yourAnwer.equals("c")) rdOptionC.setChecked(true);
        else if(yourAnwer.equals("d")) rdOptionD.setChecked(true);

        // All colours are reset first, or the blue from the last question's correct option would
        // remain; when the user chose correctly, the checked option is also the blue one.
        rdOptionA.setTextColor(Color.BLACK);
        rdOptionB.setTextColor(Color.BLACK);
        rdOptionC.setTextColor(Color.BLACK);
        rdOptionD.setTextColor(Color.BLACK);

        // Highlight the correct answer
        if (ourAnswer.equals("a")) rdOptionA.setTextColor(Color.BLUE);
        else if (ourAnswer.equals("b")) rdOptionB.setTextColor(Color.BLUE);
        else if (ourAnswer.equals("c")) rdOptionC.setTextColor(Color.BLUE);
        else if(ourAnswer.equals("d")) rdOptionD.setTextColor(Color.BLUE);

    }

}
