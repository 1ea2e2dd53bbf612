/*
 * Lets the user pick a subject and ask the server for a new solo exam, then moves on to
 * PickOutlawFrag. The spinner listener turns the chosen position into the subject key kept in
 * mySubject. The create button reads that key, builds the shared dialog field and starts
 * JSONTaskPost. The task shows that dialog, posts the subject and stored token, and saves the
 * returned exam id and subject in the "MyPrefsExams" preferences. On success it clears the
 * question review table and swaps in PickOutlawFrag.
 */
package com.selvovia.aloc.SoloMode.exam;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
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
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTestFrag extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * API subject key set by onItemSelected; it stays null until the spinner reports a selection,
     * and the create button does nothing while it is empty.
     */
    private String mySubject;
    /**
     * A new dialog is made on each click, shown by the task's onPreExecute and dismissed by
     * onPostExecute or onDestroyView, whichever runs first.
     */
    private ProgressDialog dialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        Fabric.with(getActivity(), new Crashlytics());
        View myView = inflater.inflate(R.layout.fragment_create_test, container, false);
        Spinner spinner = (Spinner) myView.findViewById(R.id.spinner);
// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.subjects_array, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Null when no user name has been saved.
        SharedPreferences preferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String userName = preferences.getString("username", null);

        TextView tvMamaMessage = (TextView) myView.findViewById(R.id.tvMamaExpect);
        Resources res = getResources();
        Random rand = new Random();
        // Picks one of three greetings with equal chance; the values 0 to 2 match the three cases,
        // so txtDisplayed is always replaced.
        int message_index = rand.nextInt(3);
        String txtDisplayed="";
        switch (message_index) {
            case 0:
                txtDisplayed = String.format(res.getString(R.string.mama_solo_message1), userName);
                break;

            case 1:
                // This greeting takes no user name.
                txtDisplayed = String.format(getString(R.string.mama_solo_message2));
                break;

            case 2:
                txtDisplayed = String.format(res.getString(R.string.mama_solo_message3), userName);
                break;
        }
        // fromHtml lets the greeting strings carry markup such as bold text.
        tvMamaMessage.setText(Html.fromHtml(txtDisplayed));

        Button btnCreateTest = (Button) myView.findViewById(R.id.btnCreateTest);
        btnCreateTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no subject or no network the click does nothing and shows no message.
                if ((!TextUtils.isEmpty(mySubject)) && (helperFunctions.isNetworkStatusAvialable(getActivity()))) {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.setMessage("Creating exam. Please wait...");
                    // The dialog must be assigned before execute, because onPreExecute calls
                    // dialog.show() on this field.
                    new JSONTaskPost(mySubject).execute();
                }

            }
        });
        return myView;
    }

    /**
     * Positions must follow the order of R.array.subjects_array; a position above 14 leaves the
     * previous key in place.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // Map the selected spinner position to the subject key used by the API
        switch (pos) {
            case 0:
                mySubject = "english";
                break;
            case 1:
                mySubject = "mathematics";
                break;
            case 2:
                mySubject = "physics";
                break;
            case 3:
                mySubject = "chemistry";
                break;
            case 4:
                mySubject = "biology";
                break;
            case 5:
                mySubject = "accounting";
                break;
            case 6:
                mySubject = "commerce";
                break;
            case 7:
                mySubject = "englishlit";
                break;
            case 8:
                mySubject = "crk";
                break;
            case 9:
                mySubject = "government";
                break;
            case 10:
                mySubject = "geography";
                break;
            case 11:
                mySubject = "economics";
                break;
            case 12:
                mySubject = "irk";
                break;
            case 13:
                mySubject = "civiledu";
                break;
            case 14:
                mySubject = "insurance";
                break;

        }

    }

    /**
     * Leaves mySubject as it was, so the last chosen subject is still the one used.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Field initializers run in the constructor, which is called on the UI thread inside the click
     * handler, so both preference files are read while the fragment is attached; a missing token
     * is read as null.
     */
    public class JSONTaskPost extends AsyncTask<String,String, Boolean> {

        SharedPreferences preferences = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        private String userToken = preferences.getString("Token", null);
        // read here, as doInBackground may finish after the user has left
        private SharedPreferences examPrefs = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE);
        private final String mSubject;
        private JSONObject jObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        JSONTaskPost(String subject) {
            mSubject = subject;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // Example: subject "physics" gives the base URL plus
                // "solomode?function=createExams&subject=physics&token=" and then the token; only
                // the subject passes through URLEncoder. The request is a POST with no body, and
                // only the connect step is limited, to five seconds.
                URL url = new URL(getString(R.string.base_url_api) + "solomode?function=createExams" + "&subject=" + URLEncoder.encode(mSubject, "UTF-8") + "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String jsonFinal = buffer.toString();
                jObject = new JSONObject(jsonFinal);
                String messageCreateExam = jObject.getString("message");
                // The server text must match exactly. Any other wording leaves the stored exam id
                // and subject unchanged, and the task returns false.
                if (messageCreateExam.equals("Yep! Test was successfully created")) {
                    // getString returns the JSON text of the value, so examDetails parses here
                    // whether the server sends it as a real array or as a string holding one; only
                    // the first element is read.
                    JSONArray parentArray = new JSONArray(jObject.getString("examDetails"));
                    JSONObject finalObject = parentArray.getJSONObject(0);
                    int examNumber = finalObject.getInt("id");
                    String subject = finalObject.getString("subject1");
                    SharedPreferences.Editor editor = examPrefs.edit();
                    editor.putInt("examId", examNumber);
                    editor.putString("subject", subject);
                    // commit writes synchronously, which here runs off the UI thread, so the
                    // stored id and subject are in place before onPostExecute runs.
                    editor.commit();
                    return true;
                }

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
            super.onPostExecute(result);
            // Dismissed before the isAdded check so the dialog closes even when the user has left.
            dialog.dismiss();
            if (!isAdded()) return; // the user has left this screen
            if (result) {
                dbQuestionReview db = new dbQuestionReview(getActivity());
                // Removes questions from an earlier exam before the new one starts.
                db.emptyTable();
                PickOutlawFrag fragment = new PickOutlawFrag();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Replaces whatever fills the activity's fragrament_container with the outlaw
                // picker; a false result leaves this screen in place with the dialog closed.
                fragmentTransaction.replace(R.id.fragrament_container, fragment);
                fragmentTransaction.commit();
            }
        }

    }

}
