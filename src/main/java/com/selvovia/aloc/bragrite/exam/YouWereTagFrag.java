/*
 * Shows the list of tags the signed-in user has received, fetched from the API when the fragment's
 * view is built. onCreateView checks connectivity, prepares a modal ProgressDialog and starts
 * JSONTask. The task reads the stored token and downloads a JSON array on a background thread. It
 * turns each element into a UserTagModel with Gson, and back on the UI thread it binds the list
 * through UserAdapter. The dialog field is shared: the task shows it before the request and
 * dismisses it afterwards, and onDestroyView dismisses it if the view goes first. Tapping a row
 * saves that tag's details to the BragChallenge preferences and opens BragStarter.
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

public class YouWereTagFrag extends Fragment{
    /**
     * Created only when the network check passes, so it stays null when offline; JSONTask shows
     * and dismisses it.
     */
    private ProgressDialog dialog;
    /**
     * Assigned together with the dialog just before the task starts; onPostExecute sets its
     * adapter.
     */
    private ListView lvMyList;

    public YouWereTagFrag() {

        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        Fabric.with(getActivity(), new Crashlytics());

        View view;

        view = inflater.inflate(R.layout.fragment_users_tagged, container, false);


        // Without a connection nothing is fetched: the inflated layout is returned with no header
        // text, no dialog and an empty list.
        if (helperFunctions.isNetworkStatusAvialable(getActivity())){

            //progress bar
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            // Not cancelable, so a back press cannot close it while the request runs; it closes
            // only through a dismiss call.
            dialog.setCancelable(false);
            dialog.setMessage("Checking for tags. Please wait...");

            TextView tvTaggedHeader = (TextView)view.findViewById(R.id.tvTagHeader);
            String tagInstruction = getResources().getString(R.string.brag_user_tag_u);
            tvTaggedHeader.setText(tagInstruction);

            lvMyList = (ListView)view.findViewById(R.id.lvMyList);
            // The dialog and list must be assigned before execute, because onPreExecute runs at
            // once on this thread and shows the dialog.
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

    /**
     * An inner class, so it can use getActivity, getString and the fragment's fields; the String
     * params passed to execute are ignored.
     */
    public class JSONTask extends AsyncTask<String, String, List<UserTagModel>>{

        SharedPreferences prefs;
        String userToken;

        /**
         * Runs on the UI thread when the task is created, so the fragment must be attached; a
         * missing token gives null.
         */
        public JSONTask() {
            this.prefs = getActivity().getSharedPreferences(
                    "Token", Context.MODE_PRIVATE);
            this.userToken = prefs.getString("Token", null);
        }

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
                // Example: with base URL B and token T the request goes to B followed by
                // brag?token=T&function=youweretagged.
                URL url = new URL(getString(R.string.base_url_api) + "brag?token=" + userToken + "&function=youweretagged");
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is bounded, at 5000 ms; a timeout surfaces as an
                // IOException and the task returns null.
                connection.setConnectTimeout(5000);
                connection.connect();
                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                // readLine strips line breaks, so lines are joined directly; for JSON this loses
                // nothing, since breaks are only whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);

                }

                String finalJson = buffer.toString();

                // The response must be a top-level JSON array; an object or malformed text throws
                // JSONException.
                JSONArray parentArray = new JSONArray(finalJson);

                List<UserTagModel> usersModelList = new ArrayList<>();

                Gson gson = new Gson();

                for (int i = 0; i < parentArray.length(); i++) {
                    JSONObject finalObject;

                    finalObject = parentArray.getJSONObject(i);

                    // Each element is serialized back to text and handed to Gson, which maps its
                    // keys onto UserTagModel fields.
                    UserTagModel myUserTagModel = gson.fromJson(finalObject.toString(), UserTagModel.class);

                    usersModelList.add(myUserTagModel);

                }

                // An empty array returns an empty list rather than null, so in that case the list
                // stays empty and no toast is shown.
                return usersModelList;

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

            // Reached only after a caught exception; null tells onPostExecute that the fetch
            // failed.
            return null;
        }

        @Override
        protected void onPostExecute(final List<UserTagModel> result) {
            super.onPostExecute(result);
            // The dismiss comes first so the dialog closes in every case, including the early
            // return below.
            dialog.dismiss();
            if (!isAdded()) return; // the user has left this screen

            // null covers every caught failure (URL, I/O or JSON), and each of them shows this
            // same message.
            if(result == null){
                Toast toast = Toast.makeText(getActivity(), "Oops! You have not been tagged yet", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                // Inflation uses the application context; the adapter keeps this same list and
                // indexes into it by row position.
                UserAdapter adapter = new UserAdapter(getActivity().getApplicationContext(), R.layout.row_tag, result);
                lvMyList.setAdapter(adapter);

                lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        // result is final so the listener can read it; a click position indexes
                        // the same List the adapter displays.
                        int examnub = result.get(position).getId();
                        String photo =  result.get(position).getPhoto();
                        int challenged =  result.get(position).getOpponent();
                        String username =  result.get(position).getUsername();
                        String opponentclass =  result.get(position).getOpponentclass();

                        SharedPreferences prefs = getActivity().getSharedPreferences(
                                "BragChallenge", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor;
                        editor = prefs.edit();
                        editor.putInt("examnub",examnub);
                        editor.putString("username",username);
                        editor.putInt("challenged",challenged);
                        editor.putString("opponentclass",opponentclass);
                        editor.putString("photo",photo);

                        // commit writes synchronously, so the five values are stored before
                        // BragStarter is started.
                        editor.commit();

                        Intent intent = new Intent(getActivity(), BragStarter.class);
                        startActivity(intent);
                    }
                });
            }

        }
    }

    /**
     * Raw ArrayAdapter that binds UserTagModel rows with the row_tag layout and reuses row views
     * through ViewHolder.
     */
    public class UserAdapter extends ArrayAdapter{

        private int resource;
        private LayoutInflater inflater;
        private List<UserTagModel>UserTagModelList;

        public UserAdapter(Context context, int resource, List<UserTagModel>objects) {
            super(context, resource, objects);
            UserTagModelList = objects;
            this.resource=resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once and their child views cached in a ViewHolder stored as
            // the view's tag; recycled rows reuse the cached views.
            if (convertView==null){
                holder = new ViewHolder();
                // Inflated with a null parent, so layout_ attributes on the row's root are not
                // applied.
                convertView = inflater.inflate(resource, null);
                holder.ivPhoto = (ImageView)convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView)convertView.findViewById(R.id.tvUsername);
                holder.tvStatus = (TextView)convertView.findViewById(R.id.tvStatus);
                holder.tvStatus2 = (TextView)convertView.findViewById(R.id.tvStatus2);
                convertView.setTag(holder);
            } else{
                holder = (ViewHolder)convertView.getTag();
            }

            // Looked up on each call rather than held in the holder; the listener below captures
            // this row's bar.
            ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);

            holder.tvUsername.setText(UserTagModelList.get(position).getUsername());
            // Example: a status value s is shown as " Request: s", and a status2 value t as " |
            // Request: t | ".
            holder.tvStatus.setText(" Request: " + UserTagModelList.get(position).getStatus());
            holder.tvStatus2.setText(" | Request: " + UserTagModelList.get(position).getStatus2() + " | ");

            // The photo field is a path appended to base_url; the shared ImageLoader must already
            // be initialized, which BragActivity does in onCreate.
            String photo = getString(R.string.base_url) + UserTagModelList.get(position).getPhoto();

            //image loading library
            ImageLoader.getInstance().displayImage(photo, holder.ivPhoto, new ImageLoadingListener() {
                // The bar is visible only while a load is in progress; each end state (success,
                // failure or cancel) hides it again.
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
         * Holds a row's child views so that getView skips repeated findViewById calls on recycled
         * rows.
         */
        class ViewHolder{
            private ImageView ivPhoto;
            private TextView tvUsername;
            private TextView tvStatus;
            private TextView tvStatus2;
        }
    }

}
