/*
 * Shows the shared chat feed and lets the user add to it. JSONTask fetches the posts as raw
 * JSONObjects, binds them through PostAdapter, and makes each row open Chats for that post's id.
 * JSONTaskPost submits the trimmed text and, when the server answers with a message, clears the
 * input and starts a fresh JSONTask. Both tasks show and dismiss the single non-cancelable dialog
 * built in onCreate.
 */
package com.selvovia.aloc.mchats;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * Lists the chat posts from the server, newest first, and lets the user post one. Tapping a post
 * opens Chats with that post's id as the int extra "postID".
 */
public class MChats extends AppCompatActivity {
    /**
     * Shown in each task's onPreExecute and dismissed in its onPostExecute, whether the request
     * worked or not.
     */
    private ProgressDialog dialog;
    private ListView lvMyList;
    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_mchats);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.mchat);
        setSupportActionBar(toolbar);

        // The ImageLoader singleton must be initialised before PostAdapter calls displayImage for
        // the row photos.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

        lvMyList = (ListView) findViewById(R.id.lvMyList);
        etMessage = (EditText) findViewById(R.id.etMessage);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Loading chats. Please wait...");

        Button btnPost = (Button) findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, and the trimmed text is what
                // gets posted.
                String message = etMessage.getText().toString().trim();
                if (message.isEmpty()) {
                    Toast toast = Toast.makeText(MChats.this, "Type a message to post", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (helperFunctions.isNetworkStatusAvialable(MChats.this)) {
                    new JSONTaskPost(message).execute();
                }
            }
        });

        // Without a connection nothing is requested and no toast appears, so the list stays empty.
        if (helperFunctions.isNetworkStatusAvialable(this)) {
            new JSONTask().execute();
        }
    }

    /**
     * Fetches the posts. Null means the request or the parse failed.
     */
    public class JSONTask extends AsyncTask<String, String, List<JSONObject>> {

        /**
         * Read when the task is constructed; a missing token becomes the text "null" when
         * concatenated into the URL.
         */
        SharedPreferences prefs = getSharedPreferences("Token", Context.MODE_PRIVATE);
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
                // The list uses function=posts, while JSONTaskPost uses function=post on the same
                // mchat endpoint.
                URL url = new URL(getString(R.string.base_url_api) + "mchat?function=posts&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                // The body must be a JSON array; an error object or any other text throws
                // JSONException and leads to the null result.
                JSONArray parentArray = new JSONArray(buffer.toString());
                List<JSONObject> posts = new ArrayList<>();
                // Posts keep the server's order; an element that is not an object throws, and the
                // whole list is dropped.
                for (int i = 0; i < parentArray.length(); i++) {
                    posts.add(parentArray.getJSONObject(i));
                }
                return posts;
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
            // Reached only after a catch, which signals failure to onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(final List<JSONObject> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Any failure gets the same generic text, because this task keeps no server message.
            if (result == null) {
                Toast toast = Toast.makeText(MChats.this, "Whoops! Could not load the chats", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // A new adapter on each load replaces every row with the posts just fetched.
                PostAdapter adapter = new PostAdapter(getApplicationContext(), R.layout.row_post, result);
                lvMyList.setAdapter(adapter);
                lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(MChats.this, Chats.class);
                        // result is final, so the listener reads the same list the adapter shows.
                        // optInt gives 0 when "id" is missing, which is also the default Chats
                        // uses when the extra is absent.
                        intent.putExtra("postID", result.get(position).optInt("id"));
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Posts one message, toasts the server's reply and loads the posts again.
     */
    public class JSONTaskPost extends AsyncTask<String, String, String> {

        SharedPreferences prefs = getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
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
                // URLEncoder form-encodes the text so that spaces or an ampersand cannot break the
                // query; for example, "a b" is sent as a+b.
                URL url = new URL(getString(R.string.base_url_api) + "mchat?function=post&message="
                        + URLEncoder.encode(mMessage, "UTF-8") + "&token=" + userToken);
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
                // The server's "message" string is both the success signal and the toast text; a
                // reply without it returns null.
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
            // On failure the typed text is kept for another try; on success the field is cleared
            // and the posts reload.
            if (result != null) {
                Toast toast = Toast.makeText(MChats.this, result, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                etMessage.setText("");
                // A new instance is needed because an AsyncTask can be executed only once.
                new JSONTask().execute();
            }
        }
    }

    /**
     * Bound to the JSONObjects from JSONTask, and it reads each field by key.
     */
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

            JSONObject post = postList.get(position);
            holder.tvUsername.setText(post.optString("username"));
            // For example, message "hello" with countResponse 3 shows "hello (3 replies)". Missing
            // keys give an empty message and 0 replies instead of throwing.
            holder.tvMessage.setText(post.optString("message") + " (" + post.optInt("countResponse") + " replies)");
            // The photo value is appended to base_url and loaded in the background with the cache
            // options set in onCreate.
            ImageLoader.getInstance().displayImage(getString(R.string.base_url) + post.optString("photo"), holder.ivPhoto);
            return convertView;
        }

        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvMessage;
        }
    }
}
