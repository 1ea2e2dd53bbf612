/*
 * Fetches the user's finished brags as a JSON array when the fragment's view is created, and binds
 * each element to a row. onCreateView inflates the layout. Only if
 * helperFunctions.isNetworkStatusAvialable returns true does it build the dialog, look up the list
 * and start JSONTask. The task keeps the raw JSONObjects instead of mapping them to a model, and
 * ResultAdapter reads each field by key with optString. A failed request and an empty array end in
 * the same no-results toast.
 */
package com.selvovia.aloc.bragrite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's finished brags: opponent photo, "You vs opponent" and the scores.
 */
public class BragResultFrag extends Fragment {
    /**
     * Built only inside the network check. JSONTask shows it before the request and dismisses it
     * afterwards.
     */
    private ProgressDialog dialog;
    /**
     * Assigned only in the same branch that starts JSONTask, so the task always finds it set when
     * it calls setAdapter.
     */
    private ListView lvMyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Fabric.with(getActivity(), new Crashlytics());
        View view = inflater.inflate(R.layout.fragment_brag_result, container, false);

        if (helperFunctions.isNetworkStatusAvialable(getActivity())) {
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("Loading results. Please wait...");
            lvMyList = (ListView) view.findViewById(R.id.lvMyList);

            new JSONTask().execute();
        }
        return view;
    }

    public class JSONTask extends AsyncTask<String, String, List<JSONObject>> {

        /**
         * The field initialisers run when the task is constructed in onCreateView, so the token is
         * read once, on the main thread, while the fragment is attached.
         */
        SharedPreferences prefs = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected List<JSONObject> doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(getString(R.string.base_url_api) + "brag?function=bragresults&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                // Limits the connect phase to 5000 ms. The request itself is a plain GET.
                connection.setConnectTimeout(5000);
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // Anything but a JSON array (e.g. an "Invalid token" message) throws and gives null.
                JSONArray parentArray = new JSONArray(buffer.toString());
                List<JSONObject> resultList = new ArrayList<>();
                // No model mapping: each element stays a JSONObject and is read by key later in
                // getView.
                for (int i = 0; i < parentArray.length(); i++) {
                    resultList.add(parentArray.getJSONObject(i));
                }
                return resultList;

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
            // Reached only after a caught exception. onPostExecute treats this null like an empty
            // list.
            return null;
        }

        @Override
        protected void onPostExecute(List<JSONObject> result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // Null (a failed request or parse) and an empty array share one message, so a network
            // error also reads as having no results yet.
            if (result == null || result.isEmpty()) {
                Toast toast = Toast.makeText(getActivity(), "Whoops! You have no brag result yet." +
                        " Finish a brag to see it here", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // The adapter gets the application context, which it uses for ArrayAdapter and for
                // its layout inflater.
                ResultAdapter adapter = new ResultAdapter(getActivity().getApplicationContext(),
                        R.layout.row_brag_result, result);
                lvMyList.setAdapter(adapter);
            }
        }
    }

    /**
     * Rows built from R.layout.row_brag_result, one per finished brag.
     */
    public class ResultAdapter extends ArrayAdapter<JSONObject> {

        private int resource;
        private LayoutInflater inflater;

        public ResultAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
            this.resource = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View holder pattern: the three child views are looked up once per inflated row and
            // reused through the tag when the row is recycled.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getItem comes from ArrayAdapter<JSONObject>, so this adapter keeps no list field of
            // its own.
            JSONObject row = getItem(position);
            // optString returns an empty string for a missing key instead of throwing, so a row
            // with absent fields still renders.
            holder.tvUsername.setText("You vs " + row.optString("username"));
            // For example, subject Math, score 7, score2 5 and status Won give "Math: 7 - 5 Won".
            holder.tvStatus.setText(row.optString("subject") + ": " + row.optString("score") + " - "
                    + row.optString("score2") + " " + row.optString("status"));

            // The photo path is appended to base_url, and ImageLoader fills the row's image
            // asynchronously.
            ImageLoader.getInstance().displayImage(getString(R.string.base_url) + row.optString("photo"), holder.ivPhoto);
            return convertView;
        }

        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvStatus;
        }
    }
}
