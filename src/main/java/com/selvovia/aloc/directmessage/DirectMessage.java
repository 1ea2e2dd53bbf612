/*
 * Shows the signed-in user's direct messages and sends new ones. onCreate sets up the toolbar and
 * initialises the shared ImageLoader with memory and disk caching. When online, it starts
 * JSONTask, which fetches the inbox into lvMyList through MessageAdapter. The send button checks
 * the two fields and starts JSONTaskPost, which posts the message, toasts the server's reply and
 * then starts a fresh JSONTask to reload the list. Both tasks share one non-cancelable progress
 * dialog, and each reads the token from the "Token" preferences when it is constructed.
 */
package com.selvovia.aloc.directmessage;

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
import com.selvovia.aloc.R;
import com.selvovia.aloc.helperFunctions;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My messages (sent and received, newest first) and a form to send one to a user by username.
 */
public class DirectMessage extends AppCompatActivity {
    private ProgressDialog dialog;
    private ListView lvMyList;
    private EditText etTo, etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_direct_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_user);
        setSupportActionBar(toolbar);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // displayImage in MessageAdapter needs the loader initialised, and this runs before any
        // task can set an adapter.
        ImageLoader.getInstance().init(config);

        lvMyList = (ListView) findViewById(R.id.lvMyList);
        etTo = (EditText) findViewById(R.id.etTo);
        etMessage = (EditText) findViewById(R.id.etMessage);

        // Created before any task is started, so the onPreExecute of either task can show it.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Loading. Please wait...");

        Button btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are trimmed, so text made only of spaces counts as empty.
                String to = etTo.getText().toString().trim();
                String message = etMessage.getText().toString().trim();
                if (to.isEmpty() || message.isEmpty()) {
                    Toast toast = Toast.makeText(DirectMessage.this, "Type a friend's username and a message", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (helperFunctions.isNetworkStatusAvialable(DirectMessage.this)) {
                    new JSONTaskPost(to, message).execute();
                }
            }
        });

        // The inbox loads once on creation; after that, only a send that gets a server reply
        // reloads it.
        if (helperFunctions.isNetworkStatusAvialable(this)) {
            new JSONTask().execute();
        }
    }

    /**
     * Fetches the inbox and fills lvMyList.
     */
    public class JSONTask extends AsyncTask<String, String, List<JSONObject>> {
        /**
         * Read when the task object is created on the main thread; a missing token becomes the
         * text null in the query.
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
                URL url = new URL(getString(R.string.base_url_api) + "directmessage?function=inbox&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // For an HTTP error status, getInputStream throws an IOException, which ends in
                // the null return.
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // Anything but a JSON array (e.g. {"message":"Invalid token"}) ends in the catch.
                JSONArray parentArray = new JSONArray(buffer.toString());
                List<JSONObject> messages = new ArrayList<>();
                for (int i = 0; i < parentArray.length(); i++) {
                    // Elements are kept as raw JSONObjects; MessageAdapter reads their fields by
                    // key.
                    messages.add(parentArray.getJSONObject(i));
                }
                return messages;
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
            // Null after any caught failure; onPostExecute then toasts instead of touching the
            // list.
            return null;
        }

        @Override
        protected void onPostExecute(List<JSONObject> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result == null) {
                Toast toast = Toast.makeText(DirectMessage.this, "Whoops! Could not load your messages. Try again later", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // Each load sets a new adapter, so a reload after sending redraws the whole list.
                lvMyList.setAdapter(new MessageAdapter(DirectMessage.this, R.layout.row_post, result));
            }
        }
    }

    /**
     * Sends the message, toasts the server's reply and reloads the inbox.
     */
    public class JSONTaskPost extends AsyncTask<String, String, Boolean> {
        SharedPreferences prefs = getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
        /**
         * reply is set in doInBackground and read in onPostExecute only when doInBackground
         * returned true.
         */
        private String mTo, mMessage, reply;

        /**
         * The inputs are captured when the button is tapped, so later edits to the fields do not
         * change what is sent.
         */
        JSONTaskPost(String to, String message) {
            mTo = to;
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // Recipient and message are URL-encoded as UTF-8, e.g. "see you" becomes
                // "see+you", and both travel in the query string; nothing is written to the
                // request body.
                URL url = new URL(getString(R.string.base_url_api) + "directmessage?function=send&to=" + URLEncoder.encode(mTo, "UTF-8") + "&message=" + URLEncoder.encode(mMessage, "UTF-8") + "&token=" + userToken);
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
                // getString throws JSONException when the reply has no message key, so true is
                // returned only once reply holds the server's text.
                reply = new JSONObject(buffer.toString()).getString("message");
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
            // False after any caught failure; onPostExecute then only dismisses the dialog, with
            // no toast and no reload.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed first; the reload below shows the same dialog again through its own
            // onPreExecute.
            dialog.dismiss();
            if (result) {
                // The typed text is kept when the server refuses it (e.g. "No such user").
                if (reply.equals("Message sent")) {
                    etMessage.setText("");
                }
                // The server's text is shown unchanged, for accepted and refused sends alike.
                Toast toast = Toast.makeText(DirectMessage.this, reply, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // Reloads the inbox after any server reply, whether or not the send was accepted.
                new JSONTask().execute();
            }
        }
    }

    /**
     * Fills R.layout.row_post rows from the raw message objects and reuses row views through a
     * ViewHolder tag.
     */
    public class MessageAdapter extends ArrayAdapter<JSONObject> {
        private int resource;
        private LayoutInflater inflater;

        public MessageAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
            this.resource = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row caches its child views in the tag; a recycled row reuses them.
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

            // getItem reads from the list passed to the constructor.
            JSONObject dm = getItem(position);
            // optString gives an empty string for a missing key: sender "ann" and receiver "ben"
            // show "ann to ben", and a missing sender shows " to ben".
            holder.tvUsername.setText(dm.optString("sender") + " to " + dm.optString("receiver"));
            holder.tvMessage.setText(dm.optString("message"));
            // The photo value is appended to base_url unchanged and loaded through the ImageLoader
            // initialised in onCreate.
            ImageLoader.getInstance().displayImage(getString(R.string.base_url) + dm.optString("photo"), holder.ivPhoto);
            return convertView;
        }

        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvMessage;
        }
    }
}
