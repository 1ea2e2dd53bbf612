/*
 * Decides which brag fragment to show by asking the server whether the challenge stored under
 * BragChallenge already has a pending exam. onCreate starts JSONTask only when the network is
 * reported available; otherwise nothing is placed in the fragment container. JSONTask reads the
 * token on the main thread, then fetches and parses the reply in the background. It saves any
 * pending exam into MyPrefsExams. Back on the main thread it puts VersusCadetFrag in the container
 * for a pending exam, or CreateTestBragFrag otherwise.
 */
package com.selvovia.aloc.bragrite.student;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.selvovia.aloc.R;
import com.selvovia.aloc.bragrite.exam.CreateTestBragFrag;
import com.selvovia.aloc.bragrite.exam.VersusCadetFrag;
import com.selvovia.aloc.helperFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BragStarter extends AppCompatActivity {

    /**
     * Created only when the network check passes, so it stays null otherwise; JSONTask shows and
     * dismisses it, and onDestroy dismisses it if set.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brag_starter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_emo_angry);
        setSupportActionBar(toolbar);

        if(helperFunctions.isNetworkStatusAvialable(this)){
            dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("Checking. Please wait...");

            // execute runs onPreExecute at once on this thread, and onPreExecute dereferences
            // dialog, which is why the dialog is built first.
            new JSONTask().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a check still running must not leave its dialog on the destroyed screen
        if (dialog != null) dialog.dismiss();
    }

    public class JSONTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * These field initialisers run when the task is constructed on the main thread, before
         * doInBackground; a missing token leaves userToken null.
         */
        SharedPreferences preferences =  getSharedPreferences("Token", MODE_PRIVATE);
        private String userToken = preferences.getString("Token", null);
        private String pendingExamMessage;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            SharedPreferences pref = getSharedPreferences("BragChallenge", MODE_PRIVATE);

            // Falls back to 0 when no opponent was stored, and that 0 is still sent as the
            // challenged parameter.
            int opponentID = pref.getInt("challenged", 0);

            try {
                URL url = new URL(getString(R.string.base_url_api)+"brag/create?function=examboard4brag&challenged="+opponentID+"&token="+userToken);

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // getInputStream throws IOException for an HTTP error status, which ends the task
                // with false.
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String result = buffer.toString();

                JSONObject jObjRoot = new JSONObject(result);
                pendingExamMessage = jObjRoot.getString("message");
                // Any other message counts as no pending exam and leads to CreateTestBragFrag.
                if (pendingExamMessage.equals("has pending exam")){
                    // examDetails is read as text and parsed again, so it must hold a JSON array;
                    // an empty array makes getJSONObject(0) throw, and that JSONException returns
                    // false.
                    JSONArray oJsonArray = new JSONArray(jObjRoot.getString("examDetails"));
                    // Receive first JSONObject in Array
                    JSONObject DataObj = oJsonArray.getJSONObject(0);
                    // Every key below is required: getInt and getString throw JSONException when
                    // one is missing, and that happens before the editor is opened, so no partial
                    // record is written.
                    int id = DataObj.getInt("id");
                    String subject = DataObj.getString("subject");
                    String subject2 = DataObj.getString("subject2");
                    String status = DataObj.getString("status");
                    String status2 = DataObj.getString("status2");
                    String typeofuser = DataObj.getString("typeofuser");

                    SharedPreferences examPrefs = getSharedPreferences("MyPrefsExams", MODE_PRIVATE);
                    SharedPreferences.Editor edt = examPrefs.edit();
                    edt.putInt("examnub", id);
                    edt.putString("subject", subject);
                    edt.putString("subject2", subject2);
                    edt.putString("status", status);
                    edt.putString("status2", status2);
                    edt.putString("typeofuser", typeofuser);

                    // commit writes synchronously on this background thread, so the exam is saved
                    // before onPostExecute swaps in the fragment.
                    edt.commit();
                }

                // True means the response parsed and pendingExamMessage is set, not that an exam is
                // pending.
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on every caught failure, releasing the connection and reader
                // before either return.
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
            // Reached only after one of the three caught exceptions; onPostExecute then dismisses
            // the dialog and shows no fragment.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before checking the result so a failed check does not leave the
            // non-cancelable dialog over the screen.
            dialog.dismiss();
            if(result) {
                super.onPostExecute(result);
                // Safe to dereference here because pendingExamMessage is always assigned before
                // doInBackground returns true.
                if (pendingExamMessage.equals("has pending exam")) {
                    VersusCadetFrag fragment = new VersusCadetFrag();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragrament_container, fragment);
                    fragmentTransaction.commitAllowingStateLoss(); // also once the screen has stopped; dropped once it is destroyed
                }else {
                    CreateTestBragFrag fragment = new CreateTestBragFrag();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragrament_container, fragment);
                    fragmentTransaction.commitAllowingStateLoss(); // also once the screen has stopped; dropped once it is destroyed
                }
            }
        }
    }
}
