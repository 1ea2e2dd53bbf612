/*
 * Lets the user pick a subject, posts a create-exam request against the stored opponent and, on
 * the expected success text, swaps in VersusCadetFrag. onItemSelected keeps mySubject in step with
 * the spinner. The button starts JSONTaskPost only when a subject is set and
 * helperFunctions.isNetworkStatusAvialable returns true. The task reads the token and the opponent
 * ID from two preference files when it is constructed, and writes the returned exam details to
 * MyPrefsExams in the background. onPostExecute then chooses between the fragment swap and a toast
 * by comparing the same success text.
 */
package com.selvovia.aloc.bragrite.exam;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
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
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brag twin of CreateTestFrag: the user picks a subject for the brag against the opponent stored
 * in "BragChallenge", the exam is created on the server and VersusCadetFrag is opened.
 */
public class CreateTestBragFrag extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * The server key for the current spinner position. It is null until the spinner reports its
     * first selection, and the button does nothing while it is empty.
     */
    private String mySubject;
    /**
     * Built on each valid tap before the task starts. The task shows it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Fabric.with(getActivity(), new Crashlytics());
        View myView = inflater.inflate(R.layout.fragment_create_test, container, false);

        // The toolbar belongs to the hosting activity (BragStarter).
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(" Pick a Subject");

        Spinner spinner = (Spinner) myView.findViewById(R.id.spinner);
        // Display names come from subjects_array, while onItemSelected reads the same position
        // from subject_keys. Both arrays must therefore keep the same order and length.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.subjects_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // The opponent was stored by UsersTaggedFrag / YouWereTagFrag.
        SharedPreferences pref = getActivity().getSharedPreferences("BragChallenge", Context.MODE_PRIVATE);
        // The username is used only for this prompt. The request identifies the opponent by the
        // numeric challenged value instead.
        String opponent = pref.getString("username", null);
        TextView tvMamaExpect = (TextView) myView.findViewById(R.id.tvMamaExpect);
        tvMamaExpect.setText("Pick the subject you will brag with against " + opponent + ".");

        Button btnCreateTest = (Button) myView.findViewById(R.id.btnCreateTest);
        btnCreateTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions must hold. Otherwise the tap has no visible effect.
                if ((!TextUtils.isEmpty(mySubject)) && (helperFunctions.isNetworkStatusAvialable(getActivity()))) {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.setMessage("Creating exam. Please wait...");
                    // The subject is passed through the constructor, so changing the spinner while
                    // a request runs does not alter that request.
                    new JSONTaskPost(mySubject).execute();
                }
            }
        });
        return myView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // subject_keys holds the server's key for each subjects_array position.
        mySubject = getResources().getStringArray(R.array.subject_keys)[pos];
    }

    /**
     * Leaves mySubject at its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Posts the create-exam request. On the success message the exam details are stored in
     * "MyPrefsExams" the way BragStarter stores them; any other message is shown in a toast.
     */
    public class JSONTaskPost extends AsyncTask<String, String, String> {

        /**
         * Read when the task is constructed, on the main thread. The token authenticates the
         * request, and challenged supplies the opponent ID, with 0 when the key is absent.
         */
        SharedPreferences preferences = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        private String userToken = preferences.getString("Token", null);
        SharedPreferences pref = getActivity().getSharedPreferences("BragChallenge", Context.MODE_PRIVATE);
        private int opponentID = pref.getInt("challenged", 0);
        private final String mSubject;

        JSONTaskPost(String subject) {
            mSubject = subject;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // Only the subject is URL-encoded. The opponent ID is an int, and the token is
                // appended exactly as read.
                URL url = new URL(getString(R.string.base_url_api) + "brag/create?function=createExams" + "&subject=" + URLEncoder.encode(mSubject, "UTF-8") + "&challenged=" + opponentID + "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                JSONObject jObject = new JSONObject(buffer.toString());
                String messageCreateExam = jObject.getString("message");
                // An exact match on the server's message text. onPostExecute compares against the
                // same literal, so the two must change together.
                if (messageCreateExam.equals("Yep! Test was successfully created")) {
                    // examDetails arrives as a string that holds a JSON array, and only its first
                    // element is read. A missing key or an empty array throws JSONException, which
                    // makes the whole task return null.
                    JSONArray parentArray = new JSONArray(jObject.getString("examDetails"));
                    JSONObject dataObj = parentArray.getJSONObject(0);

                    SharedPreferences.Editor edt = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE).edit();
                    // The exam id is stored under the key examnub. The other five values keep
                    // their server key names.
                    edt.putInt("examnub", dataObj.getInt("id"));
                    edt.putString("subject", dataObj.getString("subject"));
                    edt.putString("subject2", dataObj.getString("subject2"));
                    edt.putString("status", dataObj.getString("status"));
                    edt.putString("status2", dataObj.getString("status2"));
                    edt.putString("typeofuser", dataObj.getString("typeofuser"));
                    // commit() writes synchronously, so VersusCadetFrag reads the new values.
                    edt.commit();
                }
                // Returned for both success and a server refusal, so onPostExecute can show the
                // refusal text in a toast.
                return messageCreateExam;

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
            // Null after any failure: only the dialog is dismissed.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                if (result.equals("Yep! Test was successfully created")) {
                    // Replaces this fragment in the host's container. The transaction is not added
                    // to the back stack, so Back does not return to the subject picker.
                    VersusCadetFrag fragment = new VersusCadetFrag();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragrament_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    Toast toast = Toast.makeText(getActivity(), result, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }
}
