/*
 * Fetches the solo ranking on a background task and shows it as a numbered list with photos.
 * onCreate sets up the toolbar and configures the shared ImageLoader singleton first, then starts
 * JSONTask only when helperFunctions.isNetworkStatusAvialable returns true. JSONTask reads the
 * stored token, downloads the table, maps each JSON element to a UserModel with Gson, and hands
 * the list to UserAdapter on the main thread. The ProgressDialog field is built in onCreate and
 * only shown and dismissed by the task, so the task must start after the dialog exists.
 */
package com.selvovia.aloc.SoloMode.student;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.google.gson.Gson;
import com.selvovia.aloc.R;
import com.selvovia.aloc.helperFunctions;
import com.selvovia.aloc.models.UserModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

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

/**
 * The solo ranking: every user in the server's order (points, highest first), numbered from 1.
 */
public class SoloTable extends AppCompatActivity {
    /**
     * Built in onCreate just before the task starts. JSONTask shows it in onPreExecute and
     * dismisses it in onPostExecute, whether the fetch succeeds or fails.
     */
    private ProgressDialog dialog;
    /**
     * Gets its adapter only after a successful fetch, so it stays empty after a failure or when no
     * task was started.
     */
    private ListView lvMyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_solo_table);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_achievement);
        setSupportActionBar(toolbar);

        // Both caches are on, so a photo loaded once comes back from memory or disk when its row
        // scrolls into view again.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Configures the process-wide ImageLoader that UserAdapter.getView calls for every row
        // photo. It has to run before any adapter is set.
        ImageLoader.getInstance().init(config);

        TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
        tvHeader.setText("Solo Table");
        lvMyList = (ListView) findViewById(R.id.lvMyList);

        // If the network check fails, no dialog is built and no task runs, and the list stays
        // empty with no message.
        if (helperFunctions.isNetworkStatusAvialable(this)) {
            dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("Loading the table. Please wait...");
            // Takes no arguments. The request URL is built inside the task from the token read
            // when the task object was constructed.
            new JSONTask().execute();
        }
    }

    public class JSONTask extends AsyncTask<String, String, List<UserModel>> {
        /**
         * These field initialisers run when the task is constructed in onCreate, on the main
         * thread, so the token is read once per task. A missing "Token" key yields null here.
         */
        SharedPreferences prefs = getSharedPreferences("Token", Context.MODE_PRIVATE);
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
                // A plain GET, the default method, with the token passed as a query parameter.
                URL url = new URL(getString(R.string.base_url_api) + "solomode?function=solotable&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                // Lines are joined without separators, which is harmless for JSON because its line
                // breaks are only whitespace.
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // Anything but a JSON array (e.g. {"message":"Invalid token"}) ends in the catch.
                JSONArray parentArray = new JSONArray(buffer.toString());
                // Gson maps the keys of each array element onto UserModel. An empty array gives an
                // empty list, which still sets an adapter with no rows.
                List<UserModel> userModelList = new ArrayList<>();
                Gson gson = new Gson();
                for (int i = 0; i < parentArray.length(); i++) {
                    userModelList.add(gson.fromJson(parentArray.getJSONObject(i).toString(), UserModel.class));
                }
                return userModelList;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on both the success and the failure paths. It releases the connection and
                // closes the reader, and a failure to close is only logged.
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
            // Reached only after a caught URL, I/O or JSON exception. Null tells onPostExecute to
            // show the error toast instead of setting an adapter.
            return null;
        }

        @Override
        protected void onPostExecute(List<UserModel> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Null means the request or the parse failed. An empty list is not treated as an error
            // and just shows no rows.
            if (result == null) {
                Toast toast = Toast.makeText(SoloTable.this, "Whoops! Could not load the table. Try again later", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                lvMyList.setAdapter(new UserAdapter(SoloTable.this, R.layout.row_alluser, result));
            }
        }
    }

    /**
     * A raw ArrayAdapter over the same list that userModelList holds. The row count comes from the
     * superclass, and getView reads the entries directly from the list.
     */
    public class UserAdapter extends ArrayAdapter {
        private List<UserModel> userModelList;
        private int resource;
        private LayoutInflater inflater;

        public UserAdapter(Context context, int resource, List<UserModel> objects) {
            super(context, resource, objects);
            userModelList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View holder pattern: a newly inflated row stores its four child views in its tag,
            // and a recycled row reads them back instead of looking them up again.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvClass = (TextView) convertView.findViewById(R.id.tvClass);
                holder.tvInvite = (TextView) convertView.findViewById(R.id.tvInvite);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // position is zero-based, so the row at position 0 for a user named sam reads "1.
            // sam".
            UserModel user = userModelList.get(position);
            // The rank is the row's place in the server's ordering.
            holder.tvUsername.setText((position + 1) + ". " + user.getUsername());
            holder.tvClass.setText("Title: " + user.getGamestatus());
            holder.tvInvite.setText("Points: " + user.getPoints());
            // The user's photo path is appended to base_url to form the image URL. The loader
            // fetches it asynchronously using the caches configured in onCreate.
            ImageLoader.getInstance().displayImage(getString(R.string.base_url) + user.getPhoto(), holder.ivPhoto);
            return convertView;
        }

        /**
         * Fields are set once when a row is inflated and read back through getTag when the row is
         * recycled.
         */
        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvClass, tvInvite;
        }
    }
}
