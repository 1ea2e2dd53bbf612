/*
 * Runs a timed multiple-choice exam screen against a remote API. It fetches the current question
 * with a GET task and sends each chosen option with a POST task. Both tasks parse the reply on a
 * background thread through processJSONObjects, which fills the shared fields, and then call
 * initializeView on the UI thread to draw them. A reply holding "myResult" stores the user details
 * and swaps in ExamResultFrag with the scores. Any other reply shows the next question and
 * restarts a 50-second countdown. The progress dialog and the timer are released in onDestroyView.
 */
package com.selvovia.aloc.bragrite.exam;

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
import com.selvovia.aloc.helperFunctions;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamRoomFrag extends Fragment {

    /**
     * Shared by both tasks: shown in onPreExecute, dismissed in onPostExecute and again in
     * onDestroyView, so a dismiss can run on a dialog that is already hidden.
     */
    private ProgressDialog dialog;
    /**
     * Written by processJSONObjects on a background thread and read by initializeView on the UI
     * thread. yourAnswer is set by the submit button, and startTime comes from a question reply
     * and is sent back with the next POST.
     */
    String startTime, subject, section, question, optionA, optionB, optionC, optionD,
            status, yourAnswer, questionCount, opponentMark;
    /**
     * Set to true by the first reply carrying "myResult". Nothing here sets it back to false, so
     * it decides which branch initializeView takes.
     */
    Boolean showFinalResult = false;
    /**
     * rawScore, score, score2, threshold and the rank floats only feed the result bundle, while
     * myMark is the running mark shown during the exam.
     */
    int threshold, rawScore, score, score2, myMark;
    float ranking, subjectRank, subjectRank2;
    /**
     * Kept current by the timer callbacks so initializeView knows whether a countdown must be
     * cancelled before a new one starts.
     */
    Boolean isTimerRunning = false;
    CountDownTimer countDownTimer;
    // for the background threads, where getActivity() is null once the user has left
    private Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //initialize the fabric sdk
        Fabric.with(getActivity(), new Crashlytics());
        // Inflates the layout, sets the toolbar and builds the dialog, then starts the first GET
        // only when the network check passes. When offline nothing is fetched and no message is
        // shown.
        final View view = inflater.inflate(R.layout.fragment_exam_room_brag, container, false);
        // Captured here, while the fragment is attached, because processJSONObjects later writes
        // preferences from a worker thread.
        appContext = getActivity().getApplicationContext();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(" Exam Arena");
        toolbar.setLogo(R.drawable.ic_action_book);
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Marking test...");
        if (helperFunctions.isNetworkStatusAvialable(getActivity())) {
            new JSONTask().execute();
        }
        //quit button, leaves the page
        Button btnQuit = (Button) view.findViewById(R.id.btnQuit);
        // The quit button asks for confirmation first; only the positive answer finishes the
        // hosting activity.
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //display a dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Do you want to leave Exam Arena ?");
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "Yep",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                                Toast toast = Toast.makeText(getActivity(), "Aw! Mama awaits your return", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                builder.setNegativeButton(
                        "Nope",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative answer only closes the dialog and leaves the exam
                                // running.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        //submit button, submits the chosen answer
        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        // Reads which option is checked, stores its letter in yourAnswer and unchecks it before
        // posting.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //determine what option user chose and submit it
                RadioButton rdOptionA = (RadioButton) view.findViewById(R.id.rdOptionA);
                RadioButton rdOptionB = (RadioButton) view.findViewById(R.id.rdOptionB);
                RadioButton rdOptionC = (RadioButton) view.findViewById(R.id.rdOptionC);
                RadioButton rdOptionD = (RadioButton) view.findViewById(R.id.rdOptionD);
                // When no option is checked, yourAnswer keeps its last value, which initializeView
                // resets to "" for each new question, so the POST then carries an empty option.
                if (rdOptionA.isChecked()) {
                    yourAnswer = "a";
                    rdOptionA.setChecked(false);
                } else if (rdOptionB.isChecked()) {
                    yourAnswer = "b";
                    rdOptionB.setChecked(false);
                } else if (rdOptionC.isChecked()) {
                    yourAnswer = "c";
                    rdOptionC.setChecked(false);
                } else if (rdOptionD.isChecked()) {
                    yourAnswer = "d";
                    rdOptionD.setChecked(false);
                }
                //the group still holds the unchecked option, clear it so that option can be chosen again
                ((RadioGroup) rdOptionA.getParent()).clearCheck();
                // The answer is posted only when the network check passes; otherwise the click
                // does nothing further.
                if (helperFunctions.isNetworkStatusAvialable(getActivity())) {
                    new JSONTaskPOST().execute();
                }
            }
        });
        return view;
    }

    /**
     * Starts a 50000 ms countdown that ticks every 1000 ms and shows whole seconds left, e.g.
     * 37400 ms left gives "Time:37 secs". onFinish only changes the label and the flag; no answer
     * is sent when time runs out.
     */
    private void setQuestionTimer() {
        // Looked up through the activity, so this must run while the fragment is attached;
        // initializeView calls it only after the isAdded check.
        final TextView tvTimer = (TextView) getActivity().findViewById(R.id.tvTimer);
        countDownTimer = new CountDownTimer(50000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvTimer.setText("Time:" + millisUntilFinished / 1000 + " secs");
                isTimerRunning = true;
            }

            public void onFinish() {
                tvTimer.setText("Time:Busted");
                isTimerRunning = false;
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind, nor the timer tick on
        dialog.dismiss();
        // The timer exists only after the first question has been drawn, hence the null check.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Capitalises only the first character, e.g. "biology" becomes "Biology". The empty string is
     * returned as is because substring(0, 1) would throw on it, and a null value would throw at
     * equals.
     */
    private String upperCaseFirstWord(String value) {
        if (!value.equals("")) {
            return value.substring(0, 1).toUpperCase() + value.substring(1);
        } else {
            return value;
        }
    }

    /**
     * Either hands the final result to ExamResultFrag or draws the current question, depending on
     * the flag set during parsing.
     */
    private void initializeView(Boolean showFinalResult) {
        //get the opponent's name
        SharedPreferences pref = getActivity().getSharedPreferences(
                "BragChallenge", Context.MODE_PRIVATE);
        // Reads the opponent name stored under "BragChallenge"; it is used in both branches.
        String opponentName = pref.getString("username", null);
        if (showFinalResult) {
            //show results of mark
            //get the user prefs
            SharedPreferences preferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // Reads the name and sex that processJSONObjects committed to "MyPrefs" just before
            // this call.
            String disUserName = preferences.getString("username", null);
            String disUserSex = preferences.getString("sex", null);
            ExamResultFrag fragment = new ExamResultFrag();
            // setArguments runs after commit, which works because commit only schedules the
            // transaction, so the fragment is not yet attached when its arguments are set.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragrament_container, fragment);
            fragmentTransaction.commit();
            Bundle bundle = new Bundle();
            bundle.putInt("rawScore", rawScore);
            bundle.putFloat("ranking", ranking);
            bundle.putInt("score", score);
            bundle.putInt("score2", score2);
            bundle.putInt("threshold", threshold);
            // Rounds to two decimals by formatting and reparsing, e.g. 3.14159 gives "3.14" and
            // 3.14f. Locale.US keeps the decimal point, since a comma separator such as "3,14"
            // would make Float.valueOf throw.
            bundle.putFloat("subjectRank", Float.valueOf(String.format(Locale.US, "%.2f", subjectRank)));
            bundle.putFloat("subjectRank2", Float.valueOf(String.format(Locale.US, "%.2f", subjectRank2)));
            bundle.putString("status", status);
            bundle.putString("opponentName", opponentName);
            bundle.putString("disUserName", disUserName);
            bundle.putString("disUserSex", disUserSex);
            fragment.setArguments(bundle);
        } else {
            //initialize subject
            TextView tvSubject = (TextView) getActivity().findViewById(R.id.tvSubject);
            tvSubject.setText(upperCaseFirstWord(subject) + " Quiz");
            //initialize the question
            TextView tvQuestion = (TextView) getActivity().findViewById(R.id.tvQuestion);
            // Html.fromHtml renders any markup in the question text, e.g. count "3" and "what is
            // x" give "3) What is x".
            tvQuestion.setText(Html.fromHtml(questionCount + ") " + upperCaseFirstWord(question)));
            //initialize the section
            TextView tvSection = (TextView) getActivity().findViewById(R.id.tvSection);
            // An empty section hides the label instead of leaving a blank line.
            if (!section.equals("")) {
                tvSection.setVisibility(View.VISIBLE);
                tvSection.setText(upperCaseFirstWord(section));
            } else {
                tvSection.setVisibility(View.GONE);
            }
            //initialize the result
            TextView tvResult = (TextView) getActivity().findViewById(R.id.tvResult);
            // Shows the marks side by side, e.g. myMark 4 and opponentMark "3" give "You:4 |Vs|
            // <opponent>:3".
            tvResult.setText("You:" + myMark + " |Vs| " + opponentName + ":" + opponentMark);
            //initialize the options
            //Option A
            RadioButton rdOptionA = (RadioButton) getActivity().findViewById(R.id.rdOptionA);
            rdOptionA.setText(optionA);
            //Option B
            RadioButton rdOptionB = (RadioButton) getActivity().findViewById(R.id.rdOptionB);
            rdOptionB.setText(optionB);
            //Option C
            RadioButton rdOptionC = (RadioButton) getActivity().findViewById(R.id.rdOptionC);
            rdOptionC.setText(optionC);
            //Option D
            RadioButton rdOptionD = (RadioButton) getActivity().findViewById(R.id.rdOptionD);
            rdOptionD.setText(optionD);
            //clean your answer
            yourAnswer = "";

            // Cancels the running countdown so two timers never write to the same label; after
            // onFinish the flag is false and there is nothing to cancel.
            if (isTimerRunning) {
                countDownTimer.cancel();
            }
            //initialize the timer
            setQuestionTimer();
        }
    }

    /**
     * Runs on the task's worker thread. The presence of "myResult" decides between a final result
     * and a next question. Any missing key throws JSONException, which the task turns into a
     * failure, and fields assigned before the throw keep their new values.
     */
    private void processJSONObjects(JSONObject jsonObject) throws JSONException {
        if(jsonObject.has("myResult")){
            showFinalResult = true;
            //get the result of the exam
            JSONObject myResult = jsonObject.getJSONObject("myResult");
            // rawScore and ranking come from "myResult", while score, score2, ranks and threshold
            // come from "displayResults".
            rawScore = myResult.getInt("score");
            ranking = (float) myResult.getDouble("ranking");
            JSONObject displayResults = jsonObject.getJSONObject("displayResults");
            status = displayResults.getString("status");
            score = displayResults.getInt("score");
            score2 = displayResults.getInt("score2");
            subjectRank = (float) displayResults.getDouble("subjranking");
            subjectRank2 = (float) displayResults.getDouble("subjranking2");
            threshold = displayResults.getInt("threshold");
            JSONObject userDetails = jsonObject.getJSONObject("userDetails");
            int id = userDetails.getInt("id");
            String username = userDetails.getString("username");
            String soloStatus = userDetails.getString("solostatus");
            String bragStatus = userDetails.getString("bragstatus");
            String email = userDetails.getString("email");
            String phone = userDetails.getString("phone");
            String photo = userDetails.getString("photo");
            String sex = userDetails.getString("sex");
            //store everything in the shared preferences
            SharedPreferences preferences = appContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("id", id);
            editor.putString("username", username);
            editor.putString("bragStatus", bragStatus);
            // The server's "solostatus" is stored under the key "status", and "bragstatus" under
            // "bragStatus".
            editor.putString("status", soloStatus);
            editor.putString("email", email);
            editor.putString("phone", phone);
            editor.putString("photo", photo);
            editor.putString("sex", sex);
            editor.commit();
        }else {
            //get the question details
            JSONObject questionDetails = jsonObject.getJSONObject("questionDetails");
            question = questionDetails.getString("question");
            optionA = questionDetails.getString("optiona");
            optionB = questionDetails.getString("optionb");
            optionC = questionDetails.getString("optionc");
            optionD = questionDetails.getString("optiond");
            section = questionDetails.getString("section");
            // questionCount and startTime sit at the top level of the reply, not inside
            // questionDetails.
            questionCount = jsonObject.getString("questionCount");
            startTime = jsonObject.getString("startTime");
            JSONObject currentResult = jsonObject.getJSONObject("currentResult");
            myMark = currentResult.getInt("myresult");
            // opponentMark is kept as a string and only displayed, while myMark is read as an int.
            opponentMark = currentResult.getString("opponentresult");
        }
    }

    /**
     * Fetches the current question or result with a GET. The field initializers run on the UI
     * thread when the task is created in onCreateView, so getActivity is not null there and the
     * preferences are read once per task.
     */
    public class JSONTask extends AsyncTask<Void, Void, Boolean> {
        //getting the token from the shared object
        SharedPreferences preferences = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        private String userToken = preferences.getString("Token", null);
        //get the exam prefs
        SharedPreferences examPrefs = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE);
        String typeofuser = examPrefs.getString("typeofuser", null);
        /**
         * examnub falls back to 0 when missing. A missing typeofuser is null and would make the
         * equals call in doInBackground throw.
         */
        int examnub = examPrefs.getInt("examnub", 0);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show the dialog
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            //get the value of subject
            if (typeofuser.equals("challenger")) {
                subject = examPrefs.getString("subject", null);
            } else {
                subject = examPrefs.getString("subject2", null);
            }

            try {
                //initialize the url
                URL url = new URL(getString(R.string.base_url_api) + "brag/" + examnub +"?function=examroom&subject=" + subject + "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is limited to 5 s; reading the body has no limit set
                // here.
                connection.setConnectTimeout(5000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    //read the contents of the stream
                    buffer.append(line);
                }
                //the full json response
                String finalJson = buffer.toString();
                //get the json object from the json response
                JSONObject jsonObject = new JSONObject(finalJson);
                //read the response object
                processJSONObjects(jsonObject);
                // True only when the whole reply was read and parsed without an exception.
                return true;
            } catch (MalformedURLException e) {
                // Each failure is logged and falls through to return false, which onPostExecute
                // turns into the "Whoops" toast.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so the connection and reader are released
                // either way.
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
            // Dismissed before the isAdded check so the dialog goes away even when the view is
            // gone.
            dialog.dismiss();
            super.onPostExecute(result);
            if (!isAdded()) return; // the user has left the exam arena
            if (result) {
                //initialize the view
                initializeView(showFinalResult);
            } else {
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not reach the Exam Arena. Try again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Sends the chosen option with a POST and handles the reply, which can be either the next
     * question or the final result, exactly as JSONTask does.
     */
    public class JSONTaskPOST extends AsyncTask<Void, Void, Boolean> {
        //getting the token from the shared object
        SharedPreferences preferences = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        private String userToken = preferences.getString("Token", null);
        //get the exam prefs
        SharedPreferences examPrefs = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE);
        String typeofuser = examPrefs.getString("typeofuser", null);
        int examnub = examPrefs.getInt("examnub", 0);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show the dialog
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            //get the value of subject depending on what type of user you are
            if (typeofuser.equals("challenger")) {
                subject = examPrefs.getString("subject", null);
            } else {
                subject = examPrefs.getString("subject2", null);
            }

            try {
                //initialize the url
                URL url = new URL(getString(R.string.base_url_api) + "brag?function=handleExamroom&startime=" +
                        startTime + "&examnub=" + examnub + "&subject=" + subject + "&option=" + yourAnswer +
                        "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                // The method is set to POST, but the request body stays empty; the server reads
                // the query string.
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    //read the contents of the stream
                    buffer.append(line);
                }
                //the full json response
                String finalJson = buffer.toString();
                //get the json object from the json response
                JSONObject jsonObject = new JSONObject(finalJson);
                //read the response object
                processJSONObjects(jsonObject);
                // The reply has already been parsed into the shared fields, so onPostExecute only
                // has to draw them.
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
            // Reached after any caught exception; the answer counts as unsent and the view keeps
            // the current question.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // As in JSONTask, the dialog is dismissed first, and the view is only touched while
            // the fragment is still added.
            dialog.dismiss();
            super.onPostExecute(result);
            if (!isAdded()) return; // the user has left the exam arena
            if (result) {
                //initialize the view
                initializeView(showFinalResult);
            } else {
                // On failure the same question stays on screen, so the user can press submit
                // again.
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not reach the Exam Arena. Try again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
