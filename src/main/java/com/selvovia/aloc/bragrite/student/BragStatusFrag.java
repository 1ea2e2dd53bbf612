/*
 * Shows a user's brag record: games played, wins, losses, points, brag rite and current class,
 * with a class badge and a message about the next class. onCreateView inflates the layout and,
 * only when the network is reported available, creates the progress dialog and starts JSONTask.
 * The task reads token, username and user id from shared preferences when it is created and
 * fetches the status in the background. On the main thread it writes the values into views found
 * through the host activity. getBragClassImage turns the class name into a badge drawable.
 */
package com.selvovia.aloc.bragrite.student;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovia.aloc.R;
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

public class BragStatusFrag extends Fragment {
    /**
     * Null unless the network check passed; shared with JSONTask, which shows and dismisses it,
     * and onDestroyView dismisses it too.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_brag_status, container, false);

        if(helperFunctions.isNetworkStatusAvialable(getActivity())){
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("Updating. Please wait...");

            // execute calls onPreExecute on this thread right away, which shows the dialog, so the
            // dialog must already exist.
            new JSONTask().execute();
        }

        return  rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind
        if (dialog != null) dialog.dismiss();
    }

    public class JSONTask extends AsyncTask<String, String, Boolean> {

        /**
         * These initialisers call getActivity when the task is constructed inside onCreateView,
         * while the fragment is attached; id falls back to 0 and the strings to null when nothing
         * is stored.
         */
        SharedPreferences prefs =  getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);

        SharedPreferences myPrefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String username = myPrefs.getString("username", null);
        int id = myPrefs.getInt("id", 0);

        private int play;
        private int win;
        private int lose;
        private int points;
        String bragrite;
        String bragClass;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                // The user id goes into the path and the token into the query string of a GET to
                // brag/{id}.
                URL url = new URL(getString(R.string.base_url_api)+"brag/"+ id + "?token="
                        + userToken + "&function=bragstatus");

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String result = buffer.toString();
                // The reply must be a JSON array whose first element holds all six keys; an empty
                // array or a missing key throws JSONException and the task returns false.
                JSONArray jArrayRoot = new JSONArray(result);

                // Receive first JSONObject in Array
                JSONObject DataObj = jArrayRoot.getJSONObject(0);
                 play = DataObj.getInt("play");
                 win = DataObj.getInt("win");
                 lose = DataObj.getInt("lose");
                 points = DataObj.getInt("points");
                 bragrite = DataObj.getString("bragrite");
                 // The server's gamestatus field is the class name used for the badge, the status
                 // line and the promotion message.
                 bragClass = DataObj.getString("gamestatus");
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
            // Checked after dismissing the dialog but before getResources and getActivity, which
            // need an attached fragment.
            if (!isAdded()) return; // the user has left this screen
            if(result) {

                Resources res = getResources();
                // The views are looked up in the activity's hierarchy, which includes this
                // fragment's view once it is attached.
                TextView tvBragRite = (TextView) getActivity().findViewById(R.id.tvBragRite);
                tvBragRite.setText(Html.fromHtml(String.format(res.getString(R.string.brag_u_played), username, bragrite)));

                TextView tvBragResult = (TextView) getActivity().findViewById(R.id.tvBragResult);
                tvBragResult.setText(Html.fromHtml(String.format(res.getString(R.string.brag_results), play, win, lose, points)));

                TextView tvClass = (TextView) getActivity().findViewById(R.id.tvClass);
                tvClass.setText(String.format(res.getString(R.string.brag_current_status), bragClass));

                ImageView ivClass = (ImageView) getActivity().findViewById(R.id.ivClass);
                // getBragClassImage falls back to the paper badge for names it does not know.
                int img = getBragClassImage(bragClass);
                ivClass.setImageDrawable(ContextCompat.getDrawable(getActivity(), img));

                String message = "";
                // Gold, Silver and Bronze are given the points still needed for the next class,
                // using fixed targets of 210, 150 and 80; for example Silver with 120 points gives
                // 150 - 120 = 30 points to Gold. Diamond gets a fixed sentence instead.
                switch (bragClass) {
                    case "Gold":
                        message = String.format(res.getString(R.string.brag_from_premium_class), username, 210 -points, "Diamond");
                        break;
                    case "Silver":
                        message = String.format(res.getString(R.string.brag_from_premium_class), username, 150 -points, "Gold");
                        break;
                    case "Bronze":
                        message = String.format(res.getString(R.string.brag_from_premium_class), username, 80 -points, "Silver");
                        break;
                    case "Diamond":
                        message = username + " is already in the <b>Prestigious Diamond Class<b>";
                        break;
                    default:
                        // Any other class, such as Paper, is measured against 60 points and named
                        // as stable plus its own name, so Paper with 45 points gives 15 and stable
                        // Paper.
                        message = String.format(res.getString(R.string.brag_from_premium_class), username, 60 -points, "stable " + bragClass);
                        break;
                }
                TextView tvMessage = (TextView) getActivity().findViewById(R.id.tvMessage);
                // Html.fromHtml interprets tags in the message, such as the bold tags of the
                // Diamond text.
                tvMessage.setText(Html.fromHtml(message));
            } else{
                // Shown for every failure path of doInBackground, since those all return false.
                Toast toast = Toast.makeText(getActivity(),"Brag status currently unavailable", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }
    }

    /**
     * Maps the seven known class names to their badge drawables; any other name keeps the paper2
     * default, the same badge as Paper.
     */
    private int getBragClassImage(String myClass) {
        int class4Brag = R.drawable.paper2;

        switch (myClass) {
            case "Paper":
                class4Brag = R.drawable.paper2;
                break;
            case "Wood":
                class4Brag = R.drawable.wood2;
                break;
            case "Iron":
                class4Brag = R.drawable.iron2;
                break;
            case "Bronze":
                class4Brag = R.drawable.bronze2;
                break;
            case "Silver":
                class4Brag = R.drawable.silver2;
                break;
            case "Gold":
                class4Brag = R.drawable.gold2;
                break;
            case "Diamond":
                class4Brag = R.drawable.diamond2;
                break;
        }
        return class4Brag;
    }
}
