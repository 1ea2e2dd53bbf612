/*
 * Shows the prediction screen: when its view is created it asks the API for the user's prediction
 * status and sets the message, headers and image to match. The predict button hides those status
 * views, shows the list and fetches the contenders, which UserAdapter draws as rows. Tapping a
 * row, or the my-prediction button, replaces this fragment with MyPredictionFrag and passes what
 * it needs in its arguments. Both AsyncTasks read the token saved under "Token" in shared
 * preferences and share the fragment's one ProgressDialog, showing it before their request and
 * dismissing it afterwards.
 */
package com.selvovia.aloc.zero2hero.student;

import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvovia.aloc.R;
import com.selvovia.aloc.models.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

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

public class PredictWinFrag extends Fragment {

    /**
     * View references are set in onCreateView and, when arguments are present, set again from the
     * activity in onActivityCreated; the click handlers and both tasks' onPostExecute read them.
     */
    private ListView lvMyList;
    TextView tvMessage, tvHeader1, tvHeader2;
    ImageView ivPhoto;
    Button btnPredict, btnMyPrediction;
    LinearLayout layout1;

    /**
     * Both tasks share this dialog. It is created in onCreateView, so no task may run before that,
     * because onPreExecute calls show on it.
     */
    private ProgressDialog dialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_predict_win, container, false);

                lvMyList = (ListView) view.findViewById(R.id.lvMyList);
                tvMessage = (TextView) view.findViewById(R.id.tvMessage);
                tvHeader1 = (TextView) view.findViewById(R.id.tvHeader1);
                tvHeader2 = (TextView) view.findViewById(R.id.tvHeader2);
                ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
                btnPredict = (Button) view.findViewById(R.id.btnPredict);
                btnMyPrediction = (Button) view.findViewById(R.id.btnMyPrediction);
                layout1 = (LinearLayout) view.findViewById(R.id.layout1);

                // The status views are swapped for the list before the request starts, so the list
                // is in place when the contenders arrive.
                btnPredict.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvMessage.setVisibility(View.GONE);
                        ivPhoto.setVisibility(View.GONE);
                        btnPredict.setVisibility(View.GONE);
                        btnMyPrediction.setVisibility(View.GONE);
                        lvMyList.setVisibility(View.VISIBLE);
                        new JSONTaskContenders().execute();
                    }
                });

                btnMyPrediction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes only a "myPrediction" marker, unlike a tapped contender row,
                        // which passes that contender's details under other keys.
                        Fragment newFragment = new MyPredictionFrag();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragrament_container, newFragment);
                        transaction.commit();

                        Bundle args = new Bundle();
                        args.putString("myPrediction", "myPrediction");
                        newFragment.setArguments(args);
                    }
                });

                // Not cancelable, so the user waits until onPostExecute or onDestroyView dismisses
                // it.
                dialog =  new ProgressDialog(getActivity());
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setMessage("Loading...");

                // The list stays hidden until the predict button or the argument path in
                // onActivityCreated shows it.
                lvMyList.setVisibility(View.GONE);
                // The status request runs on every view creation. With arguments,
                // onActivityCreated then starts the contenders request too, and both requests use
                // the same dialog.
                new JSONTask().execute();
                return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When opened with arguments, go straight to the contenders list
        Bundle bundle = getArguments();
        if (bundle != null) {
            // These lookups go through the activity and replace the references taken in
            // onCreateView. They find the views because this fragment's layout has been added to
            // the activity's container by the time onActivityCreated runs.
            lvMyList = (ListView) getActivity().findViewById(R.id.lvMyList);
            tvMessage = (TextView) getActivity().findViewById(R.id.tvMessage);
            tvHeader1 = (TextView) getActivity().findViewById(R.id.tvHeader1);
            tvHeader2 = (TextView) getActivity().findViewById(R.id.tvHeader2);
            ivPhoto = (ImageView) getActivity().findViewById(R.id.ivPhoto);
            btnPredict = (Button) getActivity().findViewById(R.id.btnPredict);
            btnMyPrediction = (Button) getActivity().findViewById(R.id.btnMyPrediction);
            layout1 = (LinearLayout) getActivity().findViewById(R.id.layout1);

            tvMessage.setVisibility(View.GONE);
            ivPhoto.setVisibility(View.GONE);
            btnPredict.setVisibility(View.GONE);
            btnMyPrediction.setVisibility(View.GONE);
            lvMyList.setVisibility(View.VISIBLE);
            new JSONTaskContenders().execute();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind
        dialog.dismiss();
    }

    /**
     * Fetches the user's prediction status. Its field initialisers run when the task is
     * constructed, on the UI thread, so getActivity must be non-null at that moment.
     */
    public class JSONTask extends AsyncTask<String, String, Boolean> {

        SharedPreferences prefs = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
        /**
         * These are filled in doInBackground and read in onPostExecute. prediction is set for
         * activeRD1, activeRDNext and busted. round and nextRoundPredicter are set only for the
         * last two.
         */
        String status, prediction, round, nextRoundPredicter;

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
                // Sends a GET to base_url_api plus "zero2hero", with the token and
                // function=predictionzone as query parameters. For example, token abc gives
                // ...zero2hero?token=abc&function=predictionzone.
                URL url = new URL(getString(R.string.base_url_api)+"zero2hero?token="+userToken+"&function=predictionzone");
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();

                String line = "";
                // Lines are joined with no separator. JSON treats newlines as whitespace, so
                // parsing is not affected.
                while((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String finalJson = buffer.toString();
                JSONObject parentObject = new JSONObject(finalJson);

                // getString throws JSONException when a key is absent, so the catch below turns
                // that into false. Any status other than the three listed still returns true, with
                // the other fields left null.
                status = parentObject.getString("status");
                if(status.equals("activeRD1")){
                    prediction = parentObject.getString("prediction");
                } else if(status.equals("activeRDNext") || status.equals("busted")){
                    prediction = parentObject.getString("prediction");
                    round = parentObject.getString("round");
                    nextRoundPredicter = parentObject.getString("nextRoundPredicter");
                }
                return true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // This runs on the success path as well, after the return value has been computed.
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
            // This is reached only after one of the caught exceptions. false makes onPostExecute
            // leave the screen unchanged.
            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has gone.
            dialog.dismiss();
            if (!isAdded()) return; // the user has left this screen
            if (result) {
                // status is non-null here, because doInBackground returns true only after
                // assigning it.
                if(status.equals("activeRD1")){
                   tvMessage.setText("Predict who will Hail as Hero");
                   tvHeader1.setText("Round 1: Active");
                   // prediction is shown as the server sent it.
                   tvHeader2.setText("Users you predicted: " + prediction);
                   ivPhoto.setImageResource(R.drawable.predict_now);
                }
                else if(status.equals("activeRDNext")){
                    tvMessage.setText("Yep! You made it to next round");
                    // For example, round "3" gives "Round 3 : Active".
                    tvHeader1.setText("Round "+round+" : Active");
                    tvHeader2.setText("Cadets with correct prediction for Round "+round);
                    ivPhoto.setImageResource(R.drawable.predict_next_round);
                }
                else if(status.equals("busted")){
                    tvMessage.setText("Aw! You got busted. Try again  next time");
                    tvHeader1.setText("Round "+round+" : Active");
                    tvHeader2.setText("Cadets with correct prediction for Round "+round);
                    ivPhoto.setImageResource(R.drawable.predict_now);
                }
                else {
                    // Any other status, such as a closed week, hides the text and layout1 but
                    // keeps ivPhoto visible, showing the closed image with a centred long toast.
                    tvMessage.setVisibility(View.GONE);
                    tvHeader2.setVisibility(View.GONE);
                    tvHeader1.setVisibility(View.GONE);
                    layout1.setVisibility(View.GONE);
                    ivPhoto.setImageResource(R.drawable.predict_win_closed);

                    Toast toast = Toast.makeText(getActivity(), "Nope! Sorry, predict and win has closed for this week.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        }
    }



    /**
     * Fetches the contenders for the list. limit is set in the background and shown as a toast in
     * onPostExecute.
     */
    public class JSONTaskContenders extends AsyncTask<String, String, List<UserModel>> {
        String limit;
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
                // This is the same request shape as the status call, but with
                // function=predictandwin.
                URL url = new URL(getString(R.string.base_url_api)+"zero2hero?token="+userToken+"&function=predictandwin");
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();

                String line = "";
                while((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String finalJson = buffer.toString();
                JSONObject parentObject = new JSONObject(finalJson);
                // The value is read as a string and parsed again as an array. This works whether
                // the server sends a JSON array or a string holding array JSON, since getString
                // returns an array's JSON text.
                JSONArray parentArray = new JSONArray(parentObject.getString("allContenders"));
                // A missing "limit" key throws, so the whole list is dropped and null is returned.
                limit = parentObject.getString("limit");

                List<UserModel> userModelList = new ArrayList<>();

                Gson gson = new Gson();
                // Each element is re-serialised and mapped by Gson, which fills UserModel only
                // from matching field names. An empty array gives an empty list, not null, so
                // onPostExecute still sets an adapter with no rows.
                for(int i = 0; i < parentArray.length(); i++){
                    JSONObject finalObject = parentArray.getJSONObject(i);
                    UserModel myUserModel = gson.fromJson(finalObject.toString(), UserModel.class);

                    userModelList.add(myUserModel);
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
            // null tells onPostExecute that loading failed, and it then returns early.
            return null;

        }

        @Override
        protected void onPostExecute(final List<UserModel> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // the user has left this screen, or the contenders could not be loaded
            if (!isAdded() || result == null) return;

            tvHeader1.setText("Meet Zero2Hero Contenders");
            tvHeader2.setText("Predict Cadet that will reach next round");

            // The same result list backs the adapter and the click listener, so a row's position
            // indexes directly into result.
            UserAdapter adapter = new UserAdapter(getActivity().getApplicationContext(), R.layout.row_alluser, result);
            lvMyList.setAdapter(adapter);
            lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list has no header rows, so position maps straight to an element of
                    // result.
                    String username = result.get(position).getUsername();
                    int contenderID = result.get(position).getAuthusersId();
                    int contenderRound = result.get(position).getRound();
                    int regnumb = result.get(position).getRegNumb();
                    int predictNumb = result.get(position).getCountPredict();
                    String school = result.get(position).getSchool();
                    String title = result.get(position).getGamestatus();
                    String location = result.get(position).getLocation();
                    String photo = result.get(position).getPhoto();

                    Fragment newFragment = new MyPredictionFrag();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragrament_container, newFragment);
                    transaction.commit();

                    Bundle args = new Bundle();
                    // These keys carry the tapped contender's details to MyPredictionFrag. The
                    // ints come from UserModel's int getters.
                    args.putString("username", username);
                    args.putString("school", school);
                    args.putString("title", title);
                    args.putString("location", location);
                    args.putString("photo", photo);
                    args.putInt("contenderID", contenderID);
                    args.putInt("contenderRound", contenderRound);
                    args.putInt("regnumb", regnumb);
                    args.putInt("predictNumb", predictNumb);
                    newFragment.setArguments(args);
                }
            });

            // Shows the server's limit text as it was sent, in a short centred toast.
            Toast toast = Toast.makeText(getActivity(), limit, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }


    /**
     * Renders one contender per row. It keeps its own reference to the list it was given, and
     * getView reads rows from that list.
     */
    public class UserAdapter extends ArrayAdapter {

        private List<UserModel> UserModelList;
        private int resource;
        private LayoutInflater inflater;
        public UserAdapter(Context context, int resource, List<UserModel> objects) {
            super(context, resource, objects);
            UserModelList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // This is the view-holder pattern. A new row is inflated and its child views are
            // cached in the tag, and a recycled row reuses the cached holder instead of searching
            // for them again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvSex = (TextView) convertView.findViewById(R.id.tvSex);
                holder.tvClass = (TextView) convertView.findViewById(R.id.tvClass);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
                holder.tvPath = (TextView) convertView.findViewById(R.id.tvLastSeen);
                holder.tvCountPrediction = (TextView) convertView.findViewById(R.id.tvInvite);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The progress bar is looked up on every call rather than kept in the holder. The
            // final local lets the listener below reach this row's bar.
            final ProgressBar progressBar=(ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.tvUsername.setText(UserModelList.get(position).getUsername());
            holder.tvSex.setText("Sex: "+UserModelList.get(position).getSex());
            holder.tvLocation.setText(" | "+UserModelList.get(position).getLocation()+" | ");
            holder.tvClass.setText(UserModelList.get(position).getGamestatus());
            // Only the first letter of the path is capitalised. For example, "science" shows as
            // "Path: Science | ".
            holder.tvPath.setText("Path: "+upperCaseFirstWord(UserModelList.get(position).getPath()) + " | ");
            holder.tvCountPrediction.setText("Predict: "+UserModelList.get(position).getCountPredict());

            // The photo value is appended to base_url. For example, "img/a.jpg" becomes base_url
            // followed by "img/a.jpg".
            String photoURL = getString(R.string.base_url) + UserModelList.get(position).getPhoto();
            // The row's bar is visible while the image loads and hidden on every end state:
            // failed, complete or cancelled.
            ImageLoader.getInstance().displayImage(photoURL, holder.ivPhoto, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String url, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                @Override
                public void onLoadingFailed(String url, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }
                @Override
                public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }
                @Override
                public void onLoadingCancelled(String url, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            return convertView;
        }

        /**
         * Caches a row's child views. Its fields are assigned once, when the row is inflated.
         */
        class ViewHolder {
            private ImageView ivPhoto;
            private TextView tvUsername, tvSex, tvPath, tvLocation, tvClass, tvCountPrediction;
        }
    }

    /**
     * Upper-cases only the first character, using the default locale, and leaves the rest as it
     * is; "arts" becomes "Arts". An empty string is returned unchanged, because substring(0,1) on
     * it would throw.
     */
    private String upperCaseFirstWord(String string){
        return string.equals("") ? string : string.substring(0,1).toUpperCase() + string.substring(1);
    }
}
