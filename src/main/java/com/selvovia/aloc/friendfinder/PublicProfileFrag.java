/*
 * Shows another user's public profile, fetched from the API by user id. onCreateView reads the id
 * from the fragment arguments and, only when helperFunctions reports a network, configures the
 * shared image loader and starts JSONTask. The task's background step downloads and parses the
 * profile into the fragment's string fields. onPostExecute then runs on the main thread and
 * dismisses the shared progress dialog; if the fragment is still attached and parsing succeeded,
 * it writes those fields into views and loads the photo. The school, class and university fields
 * keep the Ask Me text whenever the response has no profile row or an empty value.
 */
package com.selvovia.aloc.friendfinder;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.helperFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.fabric.sdk.android.Fabric;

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

public class PublicProfileFrag extends Fragment {

    /**
     * Id of the profile to fetch, 0 when no argument was set; it forms the path segment of the
     * request URL.
     */
    private int usersID;
    /**
     * Created on each onCreateView, shown by JSONTask before the request, and dismissed when the
     * request ends or when the view is torn down.
     */
    private ProgressDialog dialog;


    /**
     * These fields are filled on the background thread and only read in onPostExecute, which runs
     * after doInBackground returns.
     */
    private String name;
    private String level;
    private String photo;
    private String description;
    private String solostatus;
    private String bragstatus;
    private String secondarysch = "Ask Me";
    private String university = "Ask Me";
    private String myClass = "Ask Me";
    private String academicForm;

    public PublicProfileFrag() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Fabric.with(getActivity(), new Crashlytics());
        View  view = inflater.inflate(R.layout.fragment_public_profile, container, false);

        // Read before the request starts below, whose background thread builds the URL from it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            usersID = bundle.getInt("usersid", 0);
        }

         dialog = new ProgressDialog(getActivity());
        // Without a network, no dialog is shown and no request is made, so the views keep whatever
        // the layout sets.
        if (helperFunctions.isNetworkStatusAvialable(getActivity())) {
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("Loading friend's profile. Hang in...");
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();
            // Every displayImage call without its own options, such as the photo load below, now
            // caches in memory and on disk.
            ImageLoader.getInstance().init(config);
            // Used to load the friends details
            new JSONTask().execute();

        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind
        dialog.dismiss();
    }

    // Gets various profile details of a friend
    public class JSONTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // display a progress dialog
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Both start null so the finally block closes only what was actually opened.
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {

                SharedPreferences preferences = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
                // A missing token yields null, which the concatenation below writes as the text
                // null.
                String userToken = preferences.getString("Token", null);
                // For usersID 42 the path ends in friendfinder/42?function=friendsprofile&token=
                // followed by the stored token.
                URL url = new URL(getString(R.string.base_url_api) + "friendfinder/" + usersID + "?function=friendsprofile" +
                        "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // An HTTP error status makes this throw an IOException, which ends in the false
                // return below.
                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                // readLine strips line breaks, so the body is joined into one string without
                // separators, and it still parses as JSON.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String finalJson = buffer.toString();

                JSONObject parentObject = new JSONObject(finalJson);
                // getString returns the value's JSON text, so parsing it again works whether
                // myData holds an array or a string containing one.
                JSONArray myDataArray = new JSONArray(parentObject.getString("myData"));

                // Only the first row is used; an empty array throws JSONException and the task
                // reports failure.
                JSONObject finalObject = myDataArray.getJSONObject(0);

                level = finalObject.getString("level");
                name = finalObject.getString("name");

                if (name.equals("")) {
                    name = finalObject.getString("username");
                }

                photo = finalObject.getString("photo");
                description = finalObject.getString("description");
                solostatus = finalObject.getString("solostatus");
                bragstatus = finalObject.getString("bragstatus");

                JSONArray myProfileArray = new JSONArray(parentObject.getString("myProfile"));

                // An empty myProfile array leaves the three Ask Me defaults in place.
                if (myProfileArray.length() != 0) {
                    finalObject = myProfileArray.getJSONObject(0);

                    secondarysch = finalObject.getString("secondarysch");
                    if (secondarysch.equals("")) {
                        secondarysch = "Ask Me";
                    }
                    myClass = finalObject.getString("class");
                    if (myClass.equals("")) {
                        myClass = "Ask Me";
                    }
                    university = finalObject.getString("university");
                    if (university.equals("")) {
                        university = "Ask Me";
                    }

                }
                // This is read last, so a missing overallResult fails the task even though the
                // earlier fields were already assigned.
                academicForm = parentObject.getString("overallResult");

                // Returns true only when every read above succeeded; each caught exception falls
                // through to return false after the finally block.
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
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog is dismissed before the isAdded check so it closes even when the fragment
            // has been detached.
            dialog.dismiss();
            if (!isAdded()) return; // the user has left this screen
            // On false nothing is updated and no error is shown.
            if (aBoolean) {

                // Views are looked up through the hosting activity, whose hierarchy contains this
                // fragment's inflated layout once it is added.
                final TextView tvForm = (TextView) getActivity().findViewById(R.id.tvForm);
                TextView tvFullName = (TextView) getActivity().findViewById(R.id.tvFullName);
                TextView tvGameStatus = (TextView) getActivity().findViewById(R.id.tvGameStatus);
                TextView tvLevel = (TextView) getActivity().findViewById(R.id.tvLevel);
                TextView tvFansMessage = (TextView) getActivity().findViewById(R.id.tvFansMessage);
                TextView tvSecondarySch = (TextView) getActivity().findViewById(R.id.tvSecondarySch);
                TextView tvClass = (TextView) getActivity().findViewById(R.id.tvClass);
                TextView tvUniversity = (TextView) getActivity().findViewById(R.id.tvUniversity);

                tvForm.setText("Academic Form: " + academicForm);
                tvFullName.setText(name);
                tvGameStatus.setText("Title: " + solostatus + " | Class: " + bragstatus);
                tvLevel.setText("Level: " + level);
                tvFansMessage.setText("Message to Fans: " + description);

                final ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);
                final ImageView ivPhoto = (ImageView) getActivity().findViewById(R.id.ivPhoto);
                // The photo field is a path appended to base_url, a different resource from the
                // base_url_api used for the request.
                String photoURL = getString(R.string.base_url) + photo;

                // Loads image with a progress bar while showing it
                ImageLoader.getInstance().displayImage(photoURL, ivPhoto, new ImageLoadingListener() {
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

                tvSecondarySch.setText("Secondary School: " + secondarysch);
                tvClass.setText("Class: " + myClass);
                tvUniversity.setText("University: " + university);

            }
        }
    }
}
