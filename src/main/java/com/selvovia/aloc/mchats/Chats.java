/*
 * Reads the post id once in onCreate and uses it in both requests. JSONTask loads the post and its
 * replies, and JSONTaskPost adds a reply and then starts a fresh JSONTask to reload the thread.
 * The reply button trims the input, rejects empty text with a toast, and sends only when a network
 * is connected. Both tasks share the single non-cancelable dialog, and replies stay raw
 * JSONObjects that PostAdapter reads by key.
 */
package com.selvovia.aloc.mchats;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat post (int extra "postID") with its replies, oldest first, and a form to reply to it.
 */
public class Chats extends AppCompatActivity {
    private ProgressDialog dialog;
    private ListView lvMyList;
    private TextView tvPost;
    private EditText etMessage;
    /**
     * Defaults to 0 when the extra is absent. The value is sent as it is, and the server's answer
     * decides whether anything loads.
     */
    private int postID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_chats);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.mchat);
        setSupportActionBar(toolbar);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

        postID = getIntent().getIntExtra("postID", 0);
        lvMyList = (ListView) findViewById(R.id.lvMyList);
        tvPost = (TextView) findViewById(R.id.tvPost);
        etMessage = (EditText) findViewById(R.id.etMessage);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Loading replies. Please wait...");

        Button btnReply = (Button) findViewById(R.id.btnReply);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, and the trimmed text is what
                // gets sent.
                String message = etMessage.getText().toString().trim();
                if (message.isEmpty()) {
                    Toast toast = Toast.makeText(Chats.this, "Type a reply first", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (helperFunctions.isNetworkStatusAvialable(Chats.this)) {
                    new JSONTaskPost(message).execute();
                }
            }
        });

        // Without a connection the thread is not requested, and tvPost and the list stay as the
        // layout defines them.
        if (helperFunctions.isNetworkStatusAvialable(this)) {
            new JSONTask().execute();
        }
    }

    /**
     * Fetches the post and its replies. A reply carrying "message" (unknown post, bad token) is
     * toasted instead.
     */
    public class JSONTask extends AsyncTask<String, String, List<JSONObject>> {

        /**
         * Read when the task is constructed, so a reload started after a reply picks up the token
         * stored at that moment.
         */
        SharedPreferences prefs = getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
        /**
         * Both fields are set in doInBackground and read in onPostExecute. message is set only
         * when the server answers with an error object, and postText only on success.
         */
        String message;
        String postText;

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
                // Here the post id is a path segment, while JSONTaskPost sends it as a query
                // parameter. For example, id 12 gives mchat/12?function=responses&token=...
                URL url = new URL(getString(R.string.base_url_api) + "mchat/" + postID + "?function=responses&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                JSONObject parentObject = new JSONObject(buffer.toString());
                // A "message" key marks an error reply. Returning null with message set makes
                // onPostExecute show the server's text instead of the generic one.
                if (parentObject.has("message")) {
                    message = parentObject.getString("message");
                    return null;
                }
                JSONObject post = parentObject.getJSONObject("post");
                // The header reads "username: message". If either key is missing, a JSONException
                // is thrown and the whole load fails.
                postText = post.getString("username") + ": " + post.getString("message");
                JSONArray parentArray = parentObject.getJSONArray("responses");
                List<JSONObject> responses = new ArrayList<>();
                for (int i = 0; i < parentArray.length(); i++) {
                    // The replies keep the server's order and stay as JSONObjects; PostAdapter
                    // pulls fields out of them by key.
                    responses.add(parentArray.getJSONObject(i));
                }
                return responses;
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
            // Reached only after a catch; message is still null there, so the generic toast is
            // shown.
            return null;
        }

        @Override
        protected void onPostExecute(List<JSONObject> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result == null) {
                // message is null for network or parse failures, so those cases get the generic
                // text.
                Toast toast = Toast.makeText(Chats.this, message != null ? message : "Whoops! Could not load this chat", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                tvPost.setText(postText);
                // A new adapter on each load replaces the whole list with the replies just
                // fetched.
                PostAdapter adapter = new PostAdapter(getApplicationContext(), R.layout.row_post, result);
                lvMyList.setAdapter(adapter);
            }
        }
    }

    /**
     * Sends one reply, toasts the server's answer and loads the thread again.
     */
    public class JSONTaskPost extends AsyncTask<String, String, String> {

        SharedPreferences prefs = getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
        /**
         * The trimmed text from the button handler; it is encoded only when the URL is built.
         */
        private final String mMessage;

        JSONTaskPost(String message) {
            mMessage = message;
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
                // URLEncoder form-encodes the reply so that spaces or an ampersand in it cannot
                // split the query. For example, "hi & bye" is sent as hi+%26+bye.
                URL url = new URL(getString(R.string.base_url_api) + "mchat?function=respond&postID=" + postID
                        + "&message=" + URLEncoder.encode(mMessage, "UTF-8") + "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                // The server's "message" string is both the success signal and the toast text. A
                // reply without it throws JSONException, and the task returns null.
                return new JSONObject(buffer.toString()).getString("message");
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
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Null, meaning any failure, leaves the typed text in place for another try; success
            // clears the field and reloads the thread so the new reply appears.
            if (result != null) {
                Toast toast = Toast.makeText(Chats.this, result, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                etMessage.setText("");
                new JSONTask().execute();
            }
        }
    }

    public class PostAdapter extends ArrayAdapter<JSONObject> {

        private List<JSONObject> postList;
        private int resource;
        private LayoutInflater inflater;

        public PostAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
            postList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates the layout and stores its lookups as the tag; a recycled row
            // reuses them, so both fields are set again below on every call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject response = postList.get(position);
            // optString returns an empty string for a missing key instead of throwing, so an
            // incomplete reply still renders.
            holder.tvUsername.setText(response.optString("username"));
            holder.tvMessage.setText(response.optString("message"));
            // The photo value is appended to base_url and loaded in the background with the cache
            // options from onCreate.
            ImageLoader.getInstance().displayImage(getString(R.string.base_url) + response.optString("photo"), holder.ivPhoto);
            return convertView;
        }

        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvMessage;
        }
    }
}
