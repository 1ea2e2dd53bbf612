/*
 * Shows one of three user lists, chosen once from the intent and kept in requestType. Every later
 * step reads requestType again: the header, the server function, the row label and the tap action.
 * onCreate sets up the shared ImageLoader singleton and a non-cancelable progress dialog, then
 * starts JSONTask only when a network is connected. JSONTask downloads the list, turns it into
 * UserModel objects with Gson and binds them through UserAdapter. Its tap handler either opens
 * Profile or starts JSONTaskPost, and a successful post starts a fresh JSONTask so the list shows
 * the server's state after the change.
 */
package com.selvovia.aloc.friendfinder;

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
import org.json.JSONObject;

/**
 * Lists users by the "request_type" extra: "finder" (users to befriend; a tap sends a request),
 * "profile" (my friends; a tap opens Profile) or "request" (requests to me; a tap accepts).
 */
public class FriendFinder extends AppCompatActivity {
    /**
     * One dialog serves both tasks: onCreate configures it, and each task shows it in onPreExecute
     * and dismisses it in onPostExecute, on success and on failure alike.
     */
    private ProgressDialog dialog;
    private ListView lvMyList;
    /**
     * Read once from the intent. A null value, or any value other than "profile" or "request",
     * falls through to the find-friends branch at every place it is tested.
     */
    private String requestType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_friend_finder);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_user);
        setSupportActionBar(toolbar);

        // ImageLoader is a process-wide singleton, so it must be initialised before UserAdapter
        // calls displayImage. These options make row photos come from the memory and disk caches
        // once they have been loaded.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

        requestType = getIntent().getStringExtra("request_type");
        TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
        // equals is called on the literal, so a missing extra (null) does not throw; it simply
        // gives the "Find friends" header.
        if ("profile".equals(requestType)) {
            tvHeader.setText("My friends");
        } else if ("request".equals(requestType)) {
            tvHeader.setText("Friend requests");
        } else {
            tvHeader.setText("Find friends");
        }
        lvMyList = (ListView) findViewById(R.id.lvMyList);

        // setCancelable(false) means the back button cannot close the dialog, so the screen stays
        // covered until a task's onPostExecute dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Loading. Please wait...");
        // With no connection nothing is fetched and no toast is shown, so the list stays empty.
        if (helperFunctions.isNetworkStatusAvialable(this)) {
            new JSONTask().execute();
        }
    }

    /**
     * Fetches the list for the request type and fills lvMyList.
     */
    public class JSONTask extends AsyncTask<String, String, List<UserModel>> {
        /**
         * Field initialisers run when the task is constructed with new JSONTask(), so the token is
         * read at that moment. If the "Token" preference is missing the value is null, and string
         * concatenation puts the text "null" into the URL.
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
            // Maps requestType to a server function the same way onCreate maps it to a header. For
            // example, "request" gives friendfinder?function=friendrequests&token=..., and any
            // unmatched type keeps findfriends.
            String function = "findfriends";
            if ("profile".equals(requestType)) {
                function = "myfriends";
            } else if ("request".equals(requestType)) {
                function = "friendrequests";
            }
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(getString(R.string.base_url_api) + "friendfinder?function=" + function + "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // For an HTTP error status, getInputStream throws an IOException, which lands in
                // the catch below, so the task returns null.
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                // Lines are joined without their line breaks. This does not change the parse,
                // because a newline between JSON tokens is only whitespace.
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // Anything but a JSON array (e.g. {"message":"Invalid token"}) ends in the catch.
                JSONArray parentArray = new JSONArray(buffer.toString());
                List<UserModel> userModelList = new ArrayList<>();
                Gson gson = new Gson();
                // Each element is serialised back to text and handed to Gson, so fields map to
                // UserModel by Gson's rules for that class. An element that is not an object
                // throws JSONException, and the whole list is lost.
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
            // Reached only after one of the catches; onPostExecute treats null as a failed load.
            return null;
        }

        @Override
        protected void onPostExecute(final List<UserModel> result) {
            super.onPostExecute(result);
            // Dismissed before the branch so that a failed load does not leave the non-cancelable
            // dialog covering the screen.
            dialog.dismiss();
            if (result == null) {
                Toast toast = Toast.makeText(FriendFinder.this, "Whoops! Could not load the list. Try again later", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            // An empty list from the server still installs a new adapter and clears any earlier
            // rows; only null shows the toast.
            lvMyList.setAdapter(new UserAdapter(FriendFinder.this, R.layout.row_alluser, result));
            lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // result is the same list the adapter displays, so position indexes straight
                    // into it.
                    int friendId = result.get(position).getAuthusersId();
                    if ("profile".equals(requestType)) {
                        Intent intent = new Intent(FriendFinder.this, Profile.class);
                        intent.putExtra("usersid", friendId);
                        startActivity(intent);
                    } else if (helperFunctions.isNetworkStatusAvialable(FriendFinder.this)) {
                        // Anything but "profile" posts a change: "request" accepts, and any other
                        // type, including null, sends a request. JSONTaskPost then reloads this
                        // list.
                        new JSONTaskPost("request".equals(requestType) ? "acceptrequest" : "sendrequest", friendId).execute();
                    }
                }
            });
        }
    }

    /**
     * Sends or accepts a friend request, toasts the server's message and reloads the list.
     */
    public class JSONTaskPost extends AsyncTask<String, String, Boolean> {
        /**
         * Read when the task is constructed, as in JSONTask, so it holds whatever token is stored
         * at the moment of the tap.
         */
        SharedPreferences prefs = getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
        /**
         * message is written in doInBackground and read in onPostExecute. AsyncTask runs those two
         * steps in order, so the value set on the worker thread is visible on the UI thread.
         */
        private String mFunction, message;
        private int mFriend;

        JSONTaskPost(String function, int friend) {
            mFunction = function;
            mFriend = friend;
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
                // Everything travels in the query string and no body is written. For example,
                // accepting user 7 builds friendfinder?function=acceptrequest&friend=7&token=...
                URL url = new URL(getString(R.string.base_url_api) + "friendfinder?function=" + mFunction + "&friend=" + mFriend + "&token=" + userToken);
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
                // The reply must be a JSON object with a string "message"; any other reply throws
                // JSONException, and the task returns false.
                message = new JSONObject(buffer.toString()).getString("message");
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
            // On false only the dialog goes away: there is no toast and no reload, so the list
            // stays as it was.
            if (result) {
                Toast toast = Toast.makeText(FriendFinder.this, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // A new instance is needed because an AsyncTask can be executed only once.
                new JSONTask().execute();
            }
        }
    }

    /**
     * Raw ArrayAdapter over the list JSONTask produced. Each row reads requestType from the
     * activity, so its label matches what a tap on that row does.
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
            ViewHolder holder;
            // Lookups are done only when a row is first inflated; a recycled row gets its
            // ViewHolder back from the tag. Every field below is therefore set on every call, or
            // the previous user's values would show.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvSex = (TextView) convertView.findViewById(R.id.tvSex);
                holder.tvClass = (TextView) convertView.findViewById(R.id.tvClass);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
                holder.tvInvite = (TextView) convertView.findViewById(R.id.tvInvite);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserModel user = userModelList.get(position);
            holder.tvUsername.setText(user.getUsername());
            holder.tvSex.setText("Sex: " + user.getSex());
            holder.tvLocation.setText(" | " + user.getLocation() + " | ");
            holder.tvClass.setText(user.getGamestatus());
            if ("profile".equals(requestType)) {
                holder.tvInvite.setText("View profile");
            } else if ("request".equals(requestType)) {
                holder.tvInvite.setText("Accept");
            } else {
                holder.tvInvite.setText("Add friend");
            }
            // The photo value is appended to base_url, and the loader fetches the image in the
            // background using the cache options set in onCreate.
            ImageLoader.getInstance().displayImage(getString(R.string.base_url) + user.getPhoto(), holder.ivPhoto);
            return convertView;
        }

        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvSex, tvClass, tvLocation, tvInvite;
        }
    }
}
