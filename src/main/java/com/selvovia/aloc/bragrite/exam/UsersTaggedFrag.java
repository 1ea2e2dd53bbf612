/*
 * Loads the signed-in user's list of tagged opponents from the brag API and shows it as a list,
 * and a tap on a row records that opponent as the current challenge before opening BragStarter.
 * onCreateView starts JSONTask only when the network check passes. The task shows the shared
 * progress dialog and fetches and parses the JSON array on a background thread. Its onPostExecute
 * then dismisses the dialog and either shows a toast or binds a UserAdapter to lvMyList. The row
 * click writes the chosen row's fields to the BragChallenge preferences, which VersusCadetFrag
 * reads back.
 */
package com.selvovia.aloc.bragrite.exam;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.selvovia.aloc.R;
import com.selvovia.aloc.bragrite.student.BragStarter;
import com.selvovia.aloc.helperFunctions;
import com.selvovia.aloc.models.UserTagModel;
import com.nostra13.universalimageloader.core.ImageLoader;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersTaggedFrag extends Fragment {
    /**
     * Stays null when the network check fails, because no task is created then, which is why
     * onDestroyView tests it before dismissing.
     */
    private ProgressDialog dialog;
    private ListView lvMyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Fabric.with(getActivity(), new Crashlytics());
        View view = inflater.inflate(R.layout.fragment_users_tagged, container, false);

        // With no network the view is returned with an empty list and no dialog, and this fragment
        // does not try the load again later.
        if (helperFunctions.isNetworkStatusAvialable(getActivity())) {

            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays up until onPostExecute or onDestroyView
            // dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage("Checking for tags. Please wait...");
            lvMyList = (ListView) view.findViewById(R.id.lvMyList);

            // dialog and lvMyList must be assigned before this call, because onPreExecute and
            // onPostExecute use them without null checks.
            new JSONTask().execute();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind
        if (dialog != null) dialog.dismiss();
    }

    public class JSONTask extends AsyncTask<String, String, List<UserTagModel>> {

        /**
         * Read when the task object is constructed on the UI thread, not in doInBackground, so the
         * task must be created while getActivity() still returns the activity.
         */
        SharedPreferences prefs = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        /**
         * Null when no token is stored, and string concatenation then puts the literal text null
         * into the query.
         */
        String userToken = prefs.getString("Token", null);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected List<UserTagModel> doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url;
                // The token is sent as a query parameter: a token abc gives the base_url_api value
                // followed by brag?token=abc&function=bragwithfriends.
                url = new URL(getString(R.string.base_url_api) + "brag?token=" + userToken + "&function=bragwithfriends");
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is bounded, at 5000 ms, and reading the body uses the
                // connection's default read timeout.
                connection.setConnectTimeout(5000);
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line;

                // readLine drops the line breaks, so the lines are joined directly; JSON does not
                // need whitespace between tokens, so parsing still works.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String finalJson = buffer.toString();

                // The body must be a top-level JSON array, and an object or a non-JSON body throws
                // JSONException, which ends in the null return.
                JSONArray parentArray = new JSONArray(finalJson);
                List<UserTagModel> UserTagModelList = new ArrayList<>();

                Gson gson = new Gson();
                for (int i = 0; i < parentArray.length(); i++) {
                    JSONObject finalObject = parentArray.getJSONObject(i);
                    // Each element is turned back into text and mapped onto UserTagModel by Gson,
                    // and an empty array yields an empty list rather than null.
                    UserTagModel myUserTagModel = gson.fromJson(finalObject.toString(), UserTagModel.class);
                    UserTagModelList.add(myUserTagModel);
                }

                return UserTagModelList;

            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();

            } finally {
                // Runs whether the try block returned or threw, so the connection and reader are
                // released on both paths.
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
            // Reached only after one of the caught exceptions, and onPostExecute takes this null
            // as its failure case.
            return null;
        }

        @Override
        protected void onPostExecute(final List<UserTagModel> result) {

            super.onPostExecute(result);
            // Dismissed before the isAdded check so the dialog goes away even when the result is
            // dropped.
            dialog.dismiss();
            if (!isAdded()) return; // the user has left this screen

            // Null comes from any caught failure in doInBackground, so this message also shows
            // after connection or parse failures. A successful empty response takes the else
            // branch and shows an empty list.
            if (result == null) {
                Toast toast = Toast.makeText(getActivity(), "Whoops! You have not Tag a friend." +
                        " Tag a user to start", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // The adapter and the click listener below hold the same result list, so a row's
                // position indexes the matching model.
                UserAdapter adapter = new UserAdapter(getActivity().getApplicationContext(),
                        R.layout.row_tag, result);

                lvMyList.setAdapter(adapter);


                lvMyList.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int examnub = result.get(position).getId();
                        String photo = result.get(position).getPhoto();
                        int challenged = result.get(position).getOpponent();
                        String username = result.get(position).getUsername();
                        String opponentclass = result.get(position).getOpponentclass();



                        // These keys hand the chosen opponent to the challenge screens, and
                        // VersusCadetFrag reads photo, username and opponentclass back from this
                        // file.
                        SharedPreferences preferences = getActivity().getSharedPreferences("BragChallenge", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("examnub", examnub);
                        editor.putString("username", username);
                        editor.putInt("challenged", challenged);
                        editor.putString("opponentclass", opponentclass);
                        editor.putString("photo", photo);
                        // commit writes the values before returning, so they are stored before
                        // BragStarter is started on the next line.
                        editor.commit();

                        Intent intent = new Intent(getActivity(), BragStarter.class);
                        startActivity(intent);
                    }
                });
            }
        }

    }

    /**
     * Keeps its own reference to the list it passes to ArrayAdapter and renders each UserTagModel
     * into one row_tag view.
     */
    public class UserAdapter extends ArrayAdapter {

        private List<UserTagModel> UserTagModelList;
        private int resource;
        private LayoutInflater inflater;

        public UserAdapter(Context context, int resource, List<UserTagModel> objects) {
            super(context, resource, objects);
            UserTagModelList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as its tag, so the findViewById
            // lookups run only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);

                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvUsername2 = (TextView) convertView.findViewById(R.id.tvUsername2);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
                holder.tvStatus2 = (TextView) convertView.findViewById(R.id.tvStatus2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The progress bar is not cached in ViewHolder, so it is looked up on every call,
            // including for recycled rows.
            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            // The first name slot always reads You, and the tagged user's name goes in the second
            // slot.
            holder.tvUsername.setText("You");

            String challengerName = UserTagModelList.get(position).getUsername();
            holder.tvUsername2.setText(challengerName);

            String status = UserTagModelList.get(position).getStatus();
            holder.tvStatus.setText(" : " + status);

            String status2 = UserTagModelList.get(position).getStatus2();
            holder.tvStatus2.setText(" | Request: " + status2);

            // The photo field holds a path relative to base_url, so a value of img/a.jpg is loaded
            // from base_url followed by img/a.jpg.
            String photoURL = getString(R.string.base_url) + UserTagModelList.get(position).getPhoto();

            // The listener shows this row's progress bar when loading starts and hides it on each
            // way loading can end: completion, failure or cancellation.
            ImageLoader.getInstance().displayImage(photoURL, holder.ivPhoto, new ImageLoadingListener() {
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

        /**
         * Holds the row views found once at inflation, and it is stored as the row's tag so
         * recycled rows can reuse them.
         */
        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvStatus, tvUsername2, tvStatus2;
        }
    }
}
