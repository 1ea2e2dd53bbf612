/*
 * Shows the brag league table. When the device is online, onCreateView sets up a blocking progress
 * dialog and starts JSONTask. JSONTask fetches a JSON array of users from the brag API with the
 * stored token and maps each element to a UserModel with Gson. Back on the main thread, it either
 * toasts a failure or hands the list to UserAdapter. UserAdapter numbers each row by its list
 * position and loads the photo through the shared ImageLoader while a per-row progress bar is
 * visible. The task reads the dialog and list view from fragment fields, so both must be set
 * before it starts.
 */
package com.selvovia.aloc.bragrite.student;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selvovia.aloc.R;
import com.selvovia.aloc.helperFunctions;
import com.selvovia.aloc.models.UserModel;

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
 * The brag league table: users with a brag status, ranked by brag points by the server.
 */
public class BragTableFrag extends Fragment {
    private ProgressDialog dialog;
    private ListView lvMyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Fabric.with(getActivity(), new Crashlytics());
        View view = inflater.inflate(R.layout.fragment_brag_table, container, false);

        // Offline, the view is returned with an empty list and no dialog, task or message.
        if (helperFunctions.isNetworkStatusAvialable(getActivity())) {
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage("Loading brag table. Please wait...");
            lvMyList = (ListView) view.findViewById(R.id.lvMyList);

            // Started only after dialog and lvMyList are assigned, since onPreExecute and
            // onPostExecute use both.
            new JSONTask().execute();
        }
        return view;
    }

    /**
     * The execute parameters are ignored; the result is null after any caught failure and a list,
     * possibly empty, otherwise.
     */
    public class JSONTask extends AsyncTask<String, String, List<UserModel>> {

        /**
         * Field initializers run when the task is constructed on the main thread, so the token is
         * read at that point; a missing token becomes the text null in the query.
         */
        SharedPreferences prefs = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected List<UserModel> doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(getString(R.string.base_url_api) + "brag?function=bragtable&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                // Only connecting is limited to 5 seconds; a connect timeout throws an IOException
                // and so ends in the null return.
                connection.setConnectTimeout(5000);
                connection.connect();

                // For an HTTP error status, getInputStream throws an IOException, which also leads
                // to the null return.
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // A reply that is not a JSON array throws JSONException and leads to null; an
                // empty array gives an empty list and an empty table.
                JSONArray parentArray = new JSONArray(buffer.toString());
                List<UserModel> userModelList = new ArrayList<>();
                Gson gson = new Gson();
                for (int i = 0; i < parentArray.length(); i++) {
                    JSONObject finalObject = parentArray.getJSONObject(i);
                    // Each element is serialised back to text and mapped by Gson onto UserModel by
                    // field name; the server's order is kept, and that order is the ranking shown.
                    userModelList.add(gson.fromJson(finalObject.toString(), UserModel.class));
                }
                return userModelList;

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
            // Reached only after a caught exception; null makes onPostExecute show the failure
            // toast.
            return null;
        }

        @Override
        protected void onPostExecute(List<UserModel> result) {
            super.onPostExecute(result);
            // Dismissed before either branch, so the dialog never outlives the request.
            dialog.dismiss();

            if (result == null) {
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not load the brag table.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // The adapter uses this context only to obtain the layout inflater.
                UserAdapter adapter = new UserAdapter(getActivity().getApplicationContext(), R.layout.row_alluser, result);
                lvMyList.setAdapter(adapter);
            }
        }
    }

    /**
     * Rows built from R.layout.row_alluser; the row's position in the list is the rank.
     */
    public class UserAdapter extends ArrayAdapter<UserModel> {

        /**
         * The same list the ArrayAdapter superclass holds; getView reads rows from it by position.
         */
        private List<UserModel> UserModelList;
        private int resource;
        private LayoutInflater inflater;

        public UserAdapter(Context context, int resource, List<UserModel> objects) {
            super(context, resource, objects);
            UserModelList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated and its child views are cached in a ViewHolder tag, so
            // recycled rows skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvSex = (TextView) convertView.findViewById(R.id.tvSex);
                holder.tvClass = (TextView) convertView.findViewById(R.id.tvClass);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
                // Points are written into the view with id tvInvite of row_alluser.
                holder.tvPoints = (TextView) convertView.findViewById(R.id.tvInvite);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The progress bar is not cached in the holder, so it is looked up on every call; the
            // listener below captures this row's instance.
            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            UserModel user = UserModelList.get(position);
            // Rank is position plus one: position 0 shows "1. " before the username, and position
            // 4 shows "5. ".
            holder.tvUsername.setText((position + 1) + ". " + user.getUsername());
            holder.tvSex.setText("Sex: " + user.getSex());
            holder.tvLocation.setText(" | " + user.getLocation() + " | ");
            holder.tvClass.setText(user.getGamestatus());
            holder.tvPoints.setText("Points: " + user.getPoints());

            // The photo value is appended to base_url unchanged, so it must be a path relative to
            // that URL.
            String photoURL = getString(R.string.base_url) + user.getPhoto();
            ImageLoader.getInstance().displayImage(photoURL, holder.ivPhoto, new ImageLoadingListener() {
                // The bar is shown while the image loads and hidden once loading ends in any way:
                // completed, failed or cancelled.
                @Override
                public void onLoadingStarted(String s, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            return convertView;
        }

        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvSex, tvClass, tvLocation, tvPoints;
        }
    }
}
