/*
 * Runs a timed multiple-choice exam session against a remote JSON API: a load task fetches the
 * first question, and each submit posts the chosen option and gets back either the next question
 * or the final result. Both background tasks write the parsed response into the fragment's shared
 * fields, and their UI-thread callbacks then read those fields to fill the views, so each task's
 * doInBackground must finish before its onPostExecute reads them. Each question shown starts a
 * fresh 50-second countdown, and after a submit about one time in sixteen an interstitial dialog
 * appears before the next question. When the server returns a final result, the stored user
 * profile is refreshed and the screen is replaced by a result fragment.
 */
package com.selvovia.aloc.SoloMode.exam;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding one exam session's state in plain fields that are shared by the UI thread and
 * the two AsyncTask inner classes.
 */
public class ExamRoomFrag extends Fragment {

    /**
     * score is filled only from a final result; correct and wrong are the running tallies from
     * currentResult, shown as "You:x Outlaw:y".
     */
    int score, correct, wrong;
    /**
     * Every question response overwrites these fields. yourAnswer is "a" to "d", or "" after a
     * reset, and startTime is sent back to the server with each submit.
     */
    String question, optionA, optionB, optionC, optionD, section, answer, yourAnswer, questionCount, startTime;
    /**
     * Filled only when a response holds myResult, then each is passed on formatted to two
     * decimals.
     */
    Double overallSpeed, accuracySpeed, accuracy, rank;
    /**
     * Set on the background thread and read in onPostExecute; nothing here sets it back to false.
     */
    Boolean showFinalResult = false;
    /**
     * One dialog shared by both tasks: onPreExecute shows it, and onPostExecute and onDestroyView
     * dismiss it.
     */
    private ProgressDialog dialog;
    private ProgressBar progressBar;
    CountDownTimer countDownTimer;
    /**
     * Becomes true on the first tick and false when the countdown finishes.
     */
    Boolean isTimerRunning = false;
    // for the background threads, where getActivity() is null once the user has left
    private Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Starts crash reporting each time the view is created.
        Fabric.with(getActivity(), new Crashlytics());

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_exam_room, container, false);
        appContext = getActivity().getApplicationContext();

        //prepare Actionbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar is looked up in the host activity, not in the inflated layout, so the
        // activity's own layout must contain R.id.toolbar.
        toolbar.setTitle(" Battle Ground");  //set title
        toolbar.setLogo(R.drawable.ic_action_shield); //set iecon

        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it and act while a request is still running.
        dialog.setCancelable(false);
        dialog.setMessage("Loading questions...");

        //checkinternet
        if(helperFunctions.isNetworkStatusAvialable(getActivity())){

            //dispatch JSON
            new JSONTask().execute();
        }

        //gender
        SharedPreferences namePref = getActivity().getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);
        // Read once when the view is created; the quit handler uses it later to pick the nickname.
        final String sex = namePref.getString("sex", null);

        //quit and go back to mainscreen
        Button btnQuit = (Button) view.findViewById(R.id.btnQuit);
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String nickname;

                // A stored value of "M" picks "Dude", and any other stored value picks "Babe".
                if(sex.equals("M")){
                    nickname = "Dude";
                }
                else {
                    nickname = "Babe";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Do you want to run away from this battle?");
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "Yep",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaving the exam finishes the whole host activity, not just this
                                // fragment; the toast is shown after the finish call.
                                getActivity().finish();

                                Toast toast = Toast.makeText(
                                        getActivity(), nickname+"! You can't run away from this", Toast.LENGTH_SHORT
                                );

                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });

                builder.setNegativeButton(
                        "Nope",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes only the confirmation dialog, so the exam and its timer
                                // carry on.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        //==========================================
        //submit & get nxt question / load ur fingers
        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the buttons up in this fragment's own inflated view on every click.
                RadioButton rdOptionA = (RadioButton) view.findViewById(R.id.rdOptionA);
                RadioButton rdOptionB = (RadioButton) view.findViewById(R.id.rdOptionB);
                RadioButton rdOptionC = (RadioButton) view.findViewById(R.id.rdOptionC);
                RadioButton rdOptionD = (RadioButton) view.findViewById(R.id.rdOptionD);

                 // The options are checked in A to D order and the first checked one wins. If none
                 // is checked, yourAnswer keeps its last value, which is "" once a question has
                 // been shown.
                 if (rdOptionA.isChecked()){
                    yourAnswer = "a";
                     rdOptionA.setChecked(false);
                }
                else if (rdOptionB.isChecked() ){
                    yourAnswer = "b";
                    rdOptionB.setChecked(false);
                }
                else if (rdOptionC.isChecked() ){
                     yourAnswer = "c";
                     rdOptionC.setChecked(false);
                 }
                else if (rdOptionD.isChecked() ){
                     yourAnswer = "d";
                     rdOptionD.setChecked(false);
                 }
                //the group still holds the unchecked option, clear it so that option can be chosen again
                ((RadioGroup) rdOptionA.getParent()).clearCheck();

                // Without a network the click only clears the selection and sends no request, so
                // the same question stays on screen.
                if(helperFunctions.isNetworkStatusAvialable(getActivity())){
                    // The message is changed before execute, because onPreExecute shows the same
                    // dialog that was first set to "Loading questions...".
                    dialog.setMessage("Marking question...");
                    //dispatch JSON
                    new JSONTaskPOST().execute();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind, nor the timer tick on
        dialog.dismiss();
        if (countDownTimer != null) countDownTimer.cancel();
    }

    //========================================
    //set the question timer
    private void setQuestionTimer() {
        // Looks the view up through the activity, so it can only be called while the fragment is
        // attached.
        final TextView tvTimer = (TextView) getActivity().findViewById(R.id.tvTimer);

        // Counts down 50000 ms and ticks every 1000 ms. Integer division floors the seconds: a
        // tick with 37400 ms left shows "Time:37 secs".
        countDownTimer =  new CountDownTimer(50000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvTimer.setText("Time:" + millisUntilFinished / 1000+" secs");
                // The flag turns true only at the first tick, not when start() is called.
                isTimerRunning = true;
            }
            public void onFinish() {
                tvTimer.setText("Time:Busted");
                isTimerRunning = false;
            }
        };
        countDownTimer.start();
    }

    /**
     * Shows a random interstitial before the next question. The fields already hold the new
     * question, but populateExamRoom runs, and the timer restarts, only when Continue is tapped.
     */
    private void examBreaker(final String subject){

        //populate custom alertdialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(R.layout.custom_dialog);

        int radNumb = 0, radNumb4Message; //message variables
        int header;
        String message;

        Random random = new Random();
        // Picks one of three header and message groups with equal chance.
        radNumb = random.nextInt(3); //0,1,2

        if(radNumb == 0){

            header = R.string.exam_breaker_hd1;

            // The bounds 7, 3 and 5 index into the three string arrays, so those arrays must hold
            // at least seven, three and five items.
            radNumb4Message = new Random().nextInt(7); //0,1,2,3,4,5,6
            String[] items = getResources().getStringArray(R.array.exam_breaker_message1);
            message = items[radNumb4Message];

        }
        else if (radNumb == 1){

            header = R.string.exam_breaker_hd2;

            Random messageRandom = new Random();
            radNumb4Message = messageRandom.nextInt(3); //0,1,2
            String[] items = getResources().getStringArray(R.array.exam_breaker_message2);
            message = items[radNumb4Message];
        }
        else {

            header = R.string.exam_breaker_hd3;

            radNumb4Message = new Random().nextInt(5); //0,1,2,3,4
            String[] items = getResources().getStringArray(R.array.exam_breaker_message3);
            message = items[radNumb4Message];
        }

        builder.setTitle(getString(header));

        final AlertDialog dialog = builder.create();
        // The dialog is shown before its custom views are looked up, because AlertDialog creates
        // its content view when it is shown.
        dialog.show();

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        // The message is read as HTML, so tags in the string resources affect how it looks.
        tvMessage.setText(Html.fromHtml(message));

        Button dialogBtnContinue = (Button) dialog.findViewById(R.id.btnContinue);
        dialogBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then shows the question that the last submit already stored in
                // the fields.
                dialog.dismiss();
                populateExamRoom(subject);
            }
        });
    }

    //========================================
    //populate the viewlabel
    private void populateExamRoom(final String subject) {
        // Fills the exam views from the fields of the last response. It also makes tvSection
        // visible again, because an earlier question with an empty section may have hidden it.
        final TextView tvSubject = (TextView) getActivity().findViewById(R.id.tvSubject);
        tvSubject.setText(helperFunctions.upperCaseFirstWord(subject) + " Realm");

        final TextView tvQuestion = (TextView) getActivity().findViewById(R.id.tvQuestion);
        // questionCount is prefixed as "n) ". The whole string goes through Html.fromHtml, so
        // markup in the question text is rendered.
        tvQuestion.setText(Html.fromHtml( questionCount + ") " +
                helperFunctions.upperCaseFirstWord(question)) );

        final TextView tvSection = (TextView) getActivity().findViewById(R.id.tvSection);
        // An empty section string hides the section label entirely (GONE, not just blank).
        if( !section.equals("") ){
            tvSection.setVisibility(View.VISIBLE);
            tvSection.setText( helperFunctions.upperCaseFirstWord(section) );
        }
        else{
            tvSection.setVisibility(View.GONE);
        }

        final TextView tvResult = (TextView) getActivity().findViewById(R.id.tvResult);
        tvResult.setText("You:"+correct+" Outlaw:"+ wrong);

        //populate multiple option question

        final RadioButton rdOptionA = (RadioButton) getActivity().findViewById(R.id.rdOptionA);
        rdOptionA.setText(optionA);

        final RadioButton rdOptionB = (RadioButton) getActivity().findViewById(R.id.rdOptionB);
        rdOptionB.setText(optionB);

        final RadioButton rdOptionC = (RadioButton) getActivity().findViewById(R.id.rdOptionC);
        rdOptionC.setText(optionC);

        final RadioButton rdOptionD = (RadioButton) getActivity().findViewById(R.id.rdOptionD);
        rdOptionD.setText(optionD);

        //re-set
        yourAnswer = "";

        // re-set timer
        if(isTimerRunning){
            // A timer that has not yet ticked, or has already finished, is not cancelled here.
            // Once it has ticked and is still running, it is cancelled before a new one starts, so
            // two countdowns never write to tvTimer.
            countDownTimer.cancel();
        }
        setQuestionTimer();
    }


    //===========================
    //delegate background task to jsonmanager
    public class JSONTaskPOST extends AsyncTask<Void, Void, Boolean> {

        /**
         * These field initialisers run when the task is constructed on the UI thread, while
         * getActivity() is still non-null. The token and exam values are read at that point, not
         * in the background.
         */
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "Token", Context.MODE_PRIVATE);

        private String userToken = preferences.getString("Token", null);

        SharedPreferences pref = getActivity().getSharedPreferences("MyPrefsExams",
                Context.MODE_PRIVATE);

        String subject = pref.getString("subject", null);
        /**
         * examId falls back to 0 when nothing is stored.
         */
        int examnub = pref.getInt("examId", 0);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            // Will contain the raw JSON response as a string.
            String finalJson = null;

            /****************
             * history goes in
             *******************************************************************/
            dbQuestionReview db = new dbQuestionReview(appContext);
            // Saves a history row for the question being answered, with the chosen option, before
            // the request. The fields still hold that question, so the row is written even if the
            // request then fails.
            db.addQuestion(new Question(question, section, optionA, optionB,
                    optionC, optionD, answer, yourAnswer, subject));

            try {
                // Everything goes in the query string: the startTime from the last response, the
                // chosen option, the expected answer and the token.
                String line = null;

                // Construct the URL for the query
                URL url = new URL(getString(R.string.base_url_api) + "solomode?function=handleExamroom&startime=" + startTime +
                        "&examnub=" + examnub + "&subject=" + subject + "&option=" + yourAnswer + "&answer=" + answer + "&token=" + userToken);

                // Create the request to jsonmanager, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // A POST with no request body; the server receives its data only from the URL.
                urlConnection.setRequestMethod("POST");
                urlConnection.connect();
                urlConnection.setConnectTimeout(5000);

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuffer buffer = new StringBuffer();
                // readLine drops the line breaks, so the lines are joined with no separator. JSON
                // parsing does not depend on them.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                finalJson = buffer.toString();

                JSONObject parentObject = new JSONObject(finalJson); // Parse it into JSONObject

                // If the response has a myResult key, the exam is over. Without it, a next
                // question is expected, and a response with neither part makes getJSONObject
                // throw, which returns false.
                if(parentObject.has("myResult")){ //update user details in sharedpref & get final results
                    showFinalResult = true;

                    // getInt and getDouble throw JSONException for a missing or non-numeric key,
                    // and the catch below then returns false.
                    JSONObject myResult = parentObject.getJSONObject("myResult");
                    score = myResult.getInt("score");
                    overallSpeed = myResult.getDouble("overall_speed");
                    accuracySpeed = myResult.getDouble("accuracy_speed");
                    accuracy = myResult.getDouble("accuracy");
                    rank = myResult.getDouble("ranking");

                    JSONObject userDetails = parentObject.getJSONObject("userDetails");
                    int id = userDetails.getInt("id");
                    String username = userDetails.getString("username");
                    String soloStatus = userDetails.getString("solostatus");
                    String bragStatus = userDetails.getString("bragstatus");
                    String email = userDetails.getString("email");
                    String phone = userDetails.getString("phone");
                    String photo = userDetails.getString("photo");
                    // This shadows the outer sex from onCreateView only inside this block; the new
                    // value reaches the quit handler only through the preferences on a later view.
                    String sex = userDetails.getString("sex");

                    //update sharedpref user details
                    SharedPreferences.Editor editor = appContext.getSharedPreferences("MyPrefs",
                            Context.MODE_PRIVATE).edit();
                    // The profile is stored in MyPrefs, the same file the quit handler reads sex
                    // from. Note that solostatus is stored under "status" and bragstatus under
                    // "bragStatus".
                    editor.putInt("id",id);
                    editor.putString("username", username);
                    editor.putString("bragStatus", bragStatus);
                    editor.putString("status", soloStatus);
                    editor.putString("email", email);
                    editor.putString("phone", phone);
                    editor.putString("photo", photo);
                    editor.putString("sex", sex);
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the background thread.
                    editor.commit();
                }
                else{

                    // These overwrite the fields of the question just answered. Its history row
                    // was already saved above, so the order of these two steps matters.
                    JSONObject questionDetails = parentObject.getJSONObject("questionDetails");

                    question =  questionDetails.getString("question");
                    optionA =  questionDetails.getString("optiona");
                    optionB =  questionDetails.getString("optionb");
                    optionC =  questionDetails.getString("optionc");
                    optionD =  questionDetails.getString("optiond");
                    section =  questionDetails.getString("section");
                    answer = questionDetails.getString("answer");

                    questionCount = parentObject.getString("questionCount");
                    startTime = parentObject.getString("startTime");
                    JSONObject currentResult = parentObject.getJSONObject("currentResult");
                    correct = currentResult.getInt("correct");
                    wrong = currentResult.getInt("wrong");
                }

            } catch (MalformedURLException e) {
                // Error parsing the URL
                e.printStackTrace();
                // Each failure returns false, so onPostExecute shows the "could not reach" toast
                // instead of updating the views.
                return false;
            } catch (IOException e) {
                // Error making the request
                e.printStackTrace();
                return false;
            } catch (JSONException e) {
                // Unexpected or malformed JSON response
                e.printStackTrace();
                return false;
            } finally {
                // The finally block runs on success and on each caught failure, so the connection
                // and reader are closed before true or false is returned.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed before the isAdded check, so it is closed even when the
            // fragment has already left.
            dialog.dismiss();
            super.onPostExecute(result);
            if (!isAdded()) return; // the user has left the battle ground
            if(result){
                if(showFinalResult){ //show results view

                    // The result fragment replaces whatever is in fragrament_container, so this
                    // exam fragment is removed and onDestroyView cancels its timer.
                    SoloResultFrag soloResultFrag = new SoloResultFrag();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragrament_container, soloResultFrag);
                    fragmentTransaction.commit();

                    //pass parameter
                    Bundle args = new Bundle();
                    args.putInt("score", score);
                    // Uses the default locale with two decimals: an accuracy of 0.8567 becomes
                    // "0.86". Some locales use a comma instead of a point.
                    args.putString("accuracy", String.format("%.2f", accuracy));
                    args.putString("accuracySpeed", String.format("%.2f", accuracySpeed));
                    args.putString("overallSpeed", String.format("%.2f", overallSpeed));
                    args.putString("rank", String.format("%.2f", rank));
                    soloResultFrag.setArguments(args);
                }
                else{
                    //activate examBreaker once in a while
                    int breakerCode = new Random().nextInt(16); //0-15
                    if( breakerCode == 7){//show exam breaker dialog
                        examBreaker(subject);
                    }
                    else{// populate exam room
                        populateExamRoom(subject);
                    }
                }
            } else {
                // On any failure the current question and timer stay as they are, so the user can
                // submit again.
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not reach the Battle Ground. Try again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    //===========================
    //delegate background task to jsonmanager
    public class JSONTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Same construction-time reads as JSONTaskPOST: the token, subject and exam id are taken
         * while the fragment is attached.
         */
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "Token", Context.MODE_PRIVATE);

        private String userToken = preferences.getString("Token", null);

        SharedPreferences pref = getActivity().getSharedPreferences("MyPrefsExams",
                Context.MODE_PRIVATE);

        String subject = pref.getString("subject", null);
        int examnub = pref.getInt("examId", 0);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog still holds "Loading questions..." from onCreateView, since only submits
            // change its message.
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            // Will contain the raw JSON response as a string.
            String finalJson = null;

            try {
                String line = null;

                // Construct the URL for the query
                URL url = new URL(getString(R.string.base_url_api) + "solomode/" + examnub + "?function=examroom&subject=" + subject + "&token=" + userToken);

                // Create the request to jsonmanager, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                urlConnection.setConnectTimeout(5000);

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuffer buffer = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                finalJson = buffer.toString();

                JSONObject parentObject = new JSONObject(finalJson); // Parse it into JSONObject

                // Reads the same keys as the non-final branch of JSONTaskPOST, so both tasks
                // depend on the same server response shape.
                JSONObject questionDetails = parentObject.getJSONObject("questionDetails");

                question = questionDetails.getString("question");
                optionA = questionDetails.getString("optiona");
                optionB = questionDetails.getString("optionb");
                optionC = questionDetails.getString("optionc");
                optionD = questionDetails.getString("optiond");
                section = questionDetails.getString("section");
                answer = questionDetails.getString("answer");

                // questionCount is read as a string and shown as is before the question text.
                questionCount = parentObject.getString("questionCount");
                startTime = parentObject.getString("startTime");

                JSONObject currentResult = parentObject.getJSONObject("currentResult");
                correct = currentResult.getInt("correct");
                wrong = currentResult.getInt("wrong");


            } catch (MalformedURLException e) {
                // Error parsing the URL
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                // Error making the request
                e.printStackTrace();
                return false;
            } catch (JSONException e) {
                // Unexpected or malformed JSON response
                e.printStackTrace();
                return false;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed before the isAdded check, so it never outlives the request.
            dialog.dismiss();
            super.onPostExecute(result);
            if (!isAdded()) return; // the user has left the battle ground
            if(result){

                // Fills the same views as populateExamRoom, but it is used only for the first
                // question, where no earlier timer needs cancelling.
                TextView tvSubject = (TextView) getActivity().findViewById(R.id.tvSubject);
                tvSubject.setText(helperFunctions.upperCaseFirstWord(subject) + " Realm");

                TextView tvQuestion = (TextView) getActivity().findViewById(R.id.tvQuestion);
                tvQuestion.setText(Html.fromHtml(questionCount + ") " +
                        helperFunctions.upperCaseFirstWord(question)));

                TextView tvSection = (TextView) getActivity().findViewById(R.id.tvSection);
                // This only hides the label and never makes it visible again. For the first
                // question the label keeps its layout default when a section is present.
                if (!section.equals("")) {
                    tvSection.setText(helperFunctions.upperCaseFirstWord(section));
                } else {
                    tvSection.setVisibility(View.GONE);
                }

                TextView tvResult = (TextView) getActivity().findViewById(R.id.tvResult);
                tvResult.setText("You:" + correct + " Outlaw:" + wrong);

                //populate multiple option question
                RadioButton rdOptionA = (RadioButton) getActivity().findViewById(R.id.rdOptionA);
                rdOptionA.setText(optionA);

                RadioButton rdOptionB = (RadioButton) getActivity().findViewById(R.id.rdOptionB);
                rdOptionB.setText(optionB);

                RadioButton rdOptionC = (RadioButton) getActivity().findViewById(R.id.rdOptionC);
                rdOptionC.setText(optionC);

                RadioButton rdOptionD = (RadioButton) getActivity().findViewById(R.id.rdOptionD);
                // After the views are filled, the countdown starts and yourAnswer is cleared, the
                // same end state that populateExamRoom leaves.
                rdOptionD.setText(optionD);

                //start timer
                setQuestionTimer();

                //re-set
                yourAnswer = "";
            } else {
                // If the first load fails, the views keep their layout defaults and nothing here
                // starts another load. A submit would then send the empty fields.
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not reach the Battle Ground. Try again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
