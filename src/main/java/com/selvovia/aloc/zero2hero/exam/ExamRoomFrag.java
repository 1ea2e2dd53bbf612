/*
 * Runs a timed quiz against the server, one question at a time. On creation JSONTask fetches the
 * current question for the exam id and subject stored in "MyPrefsExams". Each Submit sends the
 * chosen option with JSONTaskPOST. Both tasks pass the reply to processJSONObjects, which fills
 * the shared question fields or, when the reply holds "myResult", keeps the final score and stores
 * the user details. loadPlaceHolders then either draws the question and restarts the 50-second
 * timer or swaps in ExamResultFrag with the score.
 */
package com.selvovia.aloc.zero2hero.exam;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamRoomFrag extends Fragment {

    /**
     * One dialog shared by both tasks: shown in each onPreExecute, dismissed in onPostExecute and
     * again in onDestroyView.
     */
    private ProgressDialog dialog;

    String question;
    String optionA;
    String optionB;
    String optionC;
    String optionD;
    String section;
    String questionCount;
    /**
     * Letter "a" to "d" of the option sent with the next submit; loadPlaceHolders resets it to ""
     * for each new question.
     */
    String yourAnswer;
    /**
     * Returned by the server with each question and sent back as "startime" with the answer.
     */
    String startTime;
    int score;
    /**
     * Running count of correct answers shown under the question; score is only set from the final
     * "myResult" reply.
     */
    int correct;
    CountDownTimer countDownTimer;
    /**
     * True from the first tick until onFinish; loadPlaceHolders uses it to cancel the previous
     * timer before starting a new one.
     */
    Boolean isTimerRunning = false;
    /**
     * Set once a "myResult" reply is seen and never cleared, so every later loadPlaceHolders call
     * goes to the result screen.
     */
    Boolean showFinalResult = false;
    // for the background threads, where getActivity() is null once the user has left
    private Context appContext;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        Fabric.with(getActivity(), new Crashlytics());

        final View view = inflater.inflate(R.layout.fragment_exam_room_zh, container, false);
        appContext = getActivity().getApplicationContext();

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(" Quiz Room");
        toolbar.setLogo(R.drawable.ic_action_book);



        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Loading...");


        // Its onPostExecute runs on the main thread like this method, so it can only touch the
        // views after onCreateView has returned.
        new JSONTask().execute();


        final SharedPreferences pref = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Read once, when the view is created; the Quit handler turns "M" into "Dude" and any
        // other value into "Babe".
        final String sex = pref.getString("sex", null);

        Button btnQuit = (Button) view.findViewById(R.id.btnQuit);

        btnQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String nickname = "";

                if (sex.equals("M")) {

                    nickname = "Dude";

                } else {
                    nickname = "Babe";
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Do you want to leave Quiz Room ?");
                builder.setCancelable(false);

                // Copied into a final local so the anonymous listener below can use it.
                final String finalNickname = nickname;
                builder.setPositiveButton("Yep", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();

                        String output = finalNickname + "! You must complete task sooner or later";
                        Toast toast = Toast.makeText(getActivity(), output, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });

                builder.setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);


        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                RadioButton rdOptionA = (RadioButton) view.findViewById(R.id.rdOptionA);
                RadioButton rdOptionB = (RadioButton) view.findViewById(R.id.rdOptionB);
                RadioButton rdOptionC = (RadioButton) view.findViewById(R.id.rdOptionC);
                RadioButton rdOptionD = (RadioButton) view.findViewById(R.id.rdOptionD);

                // Options are checked in order A to D and only the first checked one is taken;
                // with none checked, yourAnswer keeps the "" set when the question was drawn.
                if (rdOptionA.isChecked() == true) {

                    yourAnswer = "a";

                    rdOptionA.setChecked(false);

                } else if (rdOptionB.isChecked() == true) {

                    yourAnswer = "b";

                    rdOptionB.setChecked(false);

                } else if (rdOptionC.isChecked() == true) {

                    yourAnswer = "c";

                    rdOptionC.setChecked(false);
                } else if (rdOptionD.isChecked() == true) {

                    yourAnswer = "d";

                    rdOptionD.setChecked(false);
                }
                //the group still holds the unchecked option, clear it so that option can be chosen again
                ((RadioGroup) rdOptionA.getParent()).clearCheck();

                // Set before the task's onPreExecute shows the dialog; the message stays
                // "Marking..." for any later showing.
                dialog.setMessage("Marking...");


                // A new task per submit, since an AsyncTask instance can run only once; its fields
                // also re-read the token, subject and exam id at construction.
                new JSONTaskPOST().execute();

            }
        });


        return view;
    }


    /**
     * Counts down 50,000 ms with a tick every 1,000 ms. Each tick shows whole seconds left,
     * rounded down, so 37,999 ms shows "Time:37 secs". On finish only the label and the running
     * flag change.
     */
    private void setQuestionTimer() {

        // Looked up each time a timer is built; the timer keeps this view reference for its ticks.
        final TextView tvTimer = (TextView) getActivity().findViewById(R.id.tvTimer);


        countDownTimer = new CountDownTimer(50000, 1000) {

            // 1000 means, onTick function will be called at every 1000
            // milliseconds

            @Override
            public void onTick(long leftTimeInMilliseconds) {
                long seconds = leftTimeInMilliseconds / 1000;


                tvTimer.setText("Time:" + seconds + " secs");
                isTimerRunning = true;

            }

            @Override
            public void onFinish() {
                // this function will be called when the timecounter is
                // finished



                tvTimer.setText("Time:Busted");
                isTimerRunning = false;

            }

        };

        countDownTimer.start();
    }


    /**
     * Its field initialisers run when the task is constructed on the main thread, while
     * getActivity() is still set, so the token, subject and exam id are read then, not when the
     * background work starts.
     */
    public class JSONTask extends AsyncTask<Void, Void, Boolean> {


        SharedPreferences preferences = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE); //my tokeens
        private String userToken = preferences.getString("Token", null);

        SharedPreferences pref = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE);

        String subject = pref.getString("subject", null);
        /**
         * Falls back to 0 when no exam id has been stored.
         */
        int examnub = pref.getInt("examId", 0);


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // compulsory before any attempts of calling the dialog to show
            dialog.show();
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;


            try {

                // For example, exam id 12 and subject "physics" give base_url_api +
                // "zero2hero/12?function=examroom&subject=physics&token=" followed by the token.
                URL url = new URL(getString(R.string.base_url_api) + "zero2hero/" + examnub + "?function=examroom&subject=" + subject + "&token=" + userToken);

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();


                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));


                StringBuffer buffer = new StringBuffer();
                String line = "";


                // readLine drops the line breaks, so the lines are joined with nothing between
                // them before parsing.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);     // since the API return is a JSON
                }


                String finalJson = buffer.toString();

                JSONObject parentObject = new JSONObject(finalJson);

                // Runs on the worker thread and writes the fragment fields that onPostExecute then
                // reads on the main thread. A missing key throws JSONException, which lands in the
                // catch below and yields false.
                processJSONObjects(parentObject);


                // True only when the request, the read and the parse all succeeded; every caught
                // exception falls through to return false.
                return true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {

                // Runs on success and failure alike, releasing the connection and then the reader.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Dismissed before the isAdded check so the dialog closes even when the fragment has
            // gone.
            dialog.dismiss();       // dialog should be dismiss
            super.onPostExecute(result);
            if (!isAdded()) return; // the user has left the quiz room

            // On success the fields filled by processJSONObjects are drawn; on failure the screen
            // keeps the previous question.
            if (result == true) {

                loadPlaceHolders(subject);

            } else {
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not reach the Quiz Room. Try again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

    /**
     * Same flow as JSONTask but sends the answer with POST to "handleExamroom". Its reply goes
     * through the same processJSONObjects, so it yields either the next question or the final
     * result.
     */
    public class JSONTaskPOST extends AsyncTask<Void, Void, Boolean> {


        SharedPreferences preferences = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE); //my tokeens
        private String userToken = preferences.getString("Token", null);

        SharedPreferences pref = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE);

        String subject = pref.getString("subject", null);
        int examnub = pref.getInt("examId", 0);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // compulsory before any attempts of calling the dialog to show
            dialog.show();
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;


            try {

                // All values, including the startTime from the last question and the chosen option
                // letter, travel in the query string; no request body is written.
                URL url = new URL(getString(R.string.base_url_api) + "zero2hero?function=handleExamroom&startime=" + startTime +
                        "&examnub=" + examnub +
                        "&subject=" + subject + "&option=" + yourAnswer + "&token=" + userToken);

                connection = (HttpURLConnection) url.openConnection();
                // The method has to be set before connect(); HttpURLConnection rejects the change
                // once connected.
                connection.setRequestMethod("POST");
                connection.connect();


                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));


                StringBuffer buffer = new StringBuffer();
                String line = "";


                while ((line = reader.readLine()) != null) {
                    buffer.append(line);     // since the API return is a JSON
                }


                String finalJson = buffer.toString();

                JSONObject parentObject = new JSONObject(finalJson);

                processJSONObjects(parentObject);


                return true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            dialog.dismiss();       // dialog should be dismiss
            super.onPostExecute(result);
            if (!isAdded()) return; // the user has left the quiz room

            if (result == true) {

                // Shows the next question, or switches to the result screen if this reply carried
                // "myResult".
                loadPlaceHolders(subject);

            } else {
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not reach the Quiz Room. Try again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind, nor the timer tick on
        dialog.dismiss();
        // Null when no question was ever drawn, because the timer is only created in
        // loadPlaceHolders.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Uppercases only the first character, so "physics" becomes "Physics". An empty string is
     * returned unchanged, since substring(0, 1) on it would throw.
     */
    private String upperCaseFirstWord(String sentence) {

        String result = "";
        if (!sentence.equals("")) {

            result = sentence.substring(0, 1).toUpperCase() + sentence.substring(1);
        } else {
            result = sentence;
        }

        return result;
    }

    private void processJSONObjects(JSONObject parentObject) throws JSONException {

        // The presence of "myResult" alone decides between the final result and another question.
        if (parentObject.has("myResult") == true) {

            showFinalResult = true;

            JSONObject myResultDetails = parentObject.getJSONObject("myResult");
            score = myResultDetails.getInt("score");

            JSONObject userDetails = parentObject.getJSONObject("userDetails");
            int id = userDetails.getInt("id");
            String username = userDetails.getString("username");
            String soloStatus = userDetails.getString("solostatus");
            String bragStatus = userDetails.getString("bragstatus");
            String photo = userDetails.getString("photo");
            String sex = userDetails.getString("sex");


            // Create an editor to store the user details in the Shared Preferences.
            final SharedPreferences preferences = appContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();          // used edit the preferences

            editor.putInt("id", id);
            editor.putString("username", username);
            editor.putString("bragStatus", bragStatus);
            editor.putString("status", soloStatus);
            editor.putString("photo", photo);
            editor.putString("sex", sex);

            editor.commit();


        } else {


            // All question keys are required; the first missing one throws, and the fields
            // assigned before it keep their new values.
            JSONObject questionDetails = parentObject.getJSONObject("questionDetails");
            question = questionDetails.getString("question");
            optionA = questionDetails.getString("optiona");
            optionB = questionDetails.getString("optionb");
            optionC = questionDetails.getString("optionc");
            optionD = questionDetails.getString("optiond");
            section = questionDetails.getString("section");
            // questionCount and startTime sit at the top level of the reply, not inside
            // questionDetails.
            questionCount = parentObject.getString("questionCount");
            startTime = parentObject.getString("startTime");


            JSONObject currentResult = parentObject.getJSONObject("currentResult");
            correct = currentResult.getInt("correct");


        }
    }

    private void loadPlaceHolders(String subject) {


        if (showFinalResult == true) {


            // Replacing the container's content removes this fragment, which runs onDestroyView
            // and stops the dialog and the timer.
            Fragment fragment = new ExamResultFrag();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragrament_container, fragment);

            // Commit the transaction
            fragmentTransaction.commit();

            // commit() only schedules the transaction, so this bundle is attached before
            // ExamResultFrag reads it in onActivityCreated.
            Bundle bundle = new Bundle();
            bundle.putInt("score", score);
            fragment.setArguments(bundle);


        } else {


            TextView tvSubject = (TextView) getActivity().findViewById(R.id.tvSubject);
            tvSubject.setText(upperCaseFirstWord(subject));


            TextView tvQuestion = (TextView) getActivity().findViewById(R.id.tvQuestion);
            // Rendered as HTML. For example, count "3" and question "what is a vector?" show "3)
            // What is a vector?".
            tvQuestion.setText(Html.fromHtml(questionCount + ") " + upperCaseFirstWord(question)));

            TextView tvSection = (TextView) getActivity().findViewById(R.id.tvSection);
            // An empty section hides the label and frees its space.
            if (!section.equals("")) {
                tvSection.setVisibility(View.VISIBLE);
                tvSection.setText(upperCaseFirstWord(section));
            } else {
                tvSection.setVisibility(View.GONE);
            }

            TextView tvResult = (TextView) getActivity().findViewById(R.id.tvResult);
            tvResult.setText("Your score:" + correct);


            RadioButton rdOptionA = (RadioButton) getActivity().findViewById(R.id.rdOptionA);
            rdOptionA.setText(optionA);


            RadioButton rdOptionB = (RadioButton) getActivity().findViewById(R.id.rdOptionB);
            rdOptionB.setText(optionB);


            RadioButton rdOptionC = (RadioButton) getActivity().findViewById(R.id.rdOptionC);
            rdOptionC.setText(optionC);


            RadioButton rdOptionD = (RadioButton) getActivity().findViewById(R.id.rdOptionD);
            rdOptionD.setText(optionD);

            // Cleared so a submit with no option checked sends an empty option instead of the
            // previous answer.
            yourAnswer = "";

            // Cancelling first stops the old timer's ticks from overwriting the label, so each
            // question gets a full 50 seconds.
            if (isTimerRunning) {


                countDownTimer.cancel();
            }

            setQuestionTimer();
        }
    }
}
