/*
 * onActivityCreated reads the "type" argument. "how2play" fills the header, text and list from
 * resources with no network call. "register", "launchRounds" and "examBoard" each need the network
 * check to pass and start JSONTask with the matching server function name. JSONTask either builds
 * ranked exam-board lines or reads a message. When an exam is created successfully, it stores the
 * exam id and subject in "MyPrefsExams" and then replaces this fragment with ExamRoomFrag. The
 * dialog field is created only on the network path and is shared with the task's pre- and
 * post-execute steps.
 */
package com.selvovia.aloc.zero2hero;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.helperFunctions;
import com.selvovia.aloc.zero2hero.exam.ExamRoomFrag;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zero2Hero screen; its "type" argument picks the content: "how2play", "register",
 * "launchRounds" or "examBoard".
 */
public class Zero2HeroFrag extends Fragment {
    /**
     * The dialog is created only in the online branch, which is the only place a task is started.
     */
    private ProgressDialog dialog;
    private TextView tvHeader, tvMessage;
    private ListView lvMyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Fabric.with(getActivity(), new Crashlytics());
        View view = inflater.inflate(R.layout.fragment_zero2hero, container, false);
        tvHeader = (TextView) view.findViewById(R.id.tvHeader);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        lvMyList = (ListView) view.findViewById(R.id.lvMyList);
        return view;
    }

    /**
     * The hosting activity sets the arguments after commit(), so they are read here rather than
     * at construction.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing "type" argument leaves type null, and the first equals call throws.
        String type = getArguments().getString("type");

        if (type.equals("how2play")) {
            tvHeader.setText("How Zero2Hero works");
            tvMessage.setText(Html.fromHtml(getString(R.string.z2h_How_it_works)));
            // Each string of the zero_2_hero array becomes one row, drawn into the tvMessage view
            // of row_content2.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_content2,
                    R.id.tvMessage, getResources().getStringArray(R.array.zero_2_hero));
            lvMyList.setAdapter(adapter);
        } else if (helperFunctions.isNetworkStatusAvialable(getActivity())) {
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("Loading. Please wait...");

            if (type.equals("register")) {
                tvHeader.setText("Register for Zero2Hero");
                new JSONTask().execute("register");
            } else if (type.equals("launchRounds")) {
                tvHeader.setText("Start this round");
                new JSONTask().execute("createExams");
            } else if (type.equals("examBoard")) {
                tvHeader.setText("Exam Board");
                new JSONTask().execute("examboard");
            }
        }
    }

    /**
     * Runs one zero2hero call; params[0] is the server function. "examboard" is a GET returning the
     * ranked results, the other two are POSTs returning a message.
     */
    public class JSONTask extends AsyncTask<String, String, Boolean> {

        /**
         * getActivity() is called when the task is constructed on the UI thread, while the
         * fragment is attached.
         */
        SharedPreferences prefs = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
        /**
         * function is kept for onPostExecute. message is set only for the POST functions and stays
         * null for "examboard".
         */
        String function, message;
        /**
         * Filled in the background and handed to an adapter in onPostExecute on the UI thread.
         */
        List<String> board = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            function = params[0];
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(getString(R.string.base_url_api) + "zero2hero?function=" + function + "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                // "examboard" keeps the default GET. "register" and "createExams" switch to POST
                // with an empty body.
                if (!function.equals("examboard")) {
                    connection.setRequestMethod("POST");
                }
                // Only connecting is limited to 5000 ms. No read timeout is set here.
                connection.setConnectTimeout(5000);
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String finalJson = buffer.toString();

                if (function.equals("examboard")) {
                    JSONArray parentArray = new JSONArray(finalJson);
                    // Rank is the array index plus one, so the order is the server's. For example,
                    // {"username":"ada","score":"5","round":"2"} at index 0 becomes "1. ada  5/7
                    // (round 2)". getString also accepts numeric values by converting them to
                    // text.
                    for (int i = 0; i < parentArray.length(); i++) {
                        JSONObject row = parentArray.getJSONObject(i);
                        board.add((i + 1) + ". " + row.getString("username") + "  " + row.getString("score")
                                + "/7  (round " + row.getString("round") + ")");
                    }
                } else {
                    JSONObject parentObject = new JSONObject(finalJson);
                    message = parentObject.getString("message");
                    // Only this exact success text triggers storing the exam. Any other message,
                    // such as an error text, is just shown in onPostExecute.
                    if (function.equals("createExams") && message.equals("Yep! Test was successfully created")) {
                        // examDetails holds the array as a string, so it is parsed a second time
                        // and only its first element is used. An empty array throws JSONException
                        // and the task returns false.
                        JSONArray parentArray = new JSONArray(parentObject.getString("examDetails"));
                        JSONObject finalObject = parentArray.getJSONObject(0);
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MyPrefsExams", Context.MODE_PRIVATE).edit();
                        editor.putInt("examId", finalObject.getInt("id"));
                        editor.putString("subject", finalObject.getString("subject"));
                        // commit() writes synchronously, so ExamRoomFrag reads the new exam.
                        editor.commit();
                    }
                }
                // Returns true whenever the reply parses, even when the message reports a failure.
                // onPostExecute tells the cases apart by the message text.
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
            super.onPostExecute(result);
            dialog.dismiss();
            // False means the request or parsing failed. The early return keeps the null message
            // and the empty board from being used below.
            if (!result) {
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not reach Zero2Hero. Try again later", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            if (function.equals("examboard")) {
                lvMyList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, board));
            } else if (function.equals("createExams") && message.equals("Yep! Test was successfully created")) {
                ExamRoomFrag fragment = new ExamRoomFrag();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // The replace is not added to the back stack.
                fragmentTransaction.replace(R.id.fragrament_container, fragment);
                fragmentTransaction.commit();
            } else {
                // A "register" reply is also kept on screen in tvMessage. Other unsuccessful
                // replies, such as from createExams, appear only as a toast.
                if (function.equals("register")) {
                    tvMessage.setText(message);
                }
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
