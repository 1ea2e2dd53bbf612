/*
 * Shows either the signed-in user's list of past predictions or a form for sending a prediction on
 * one contender, depending on the fragment's arguments. In onActivityCreated, a "myPrediction"
 * argument hides the form views and runs JSONTask. JSONTask fetches the showmyprediction function,
 * turns the "holdMyPrediction" array into PredictionModel rows with Gson, and binds them through
 * MyAdapter. Otherwise the contender details are filled from the arguments, and the predict button
 * runs JSONTaskHandlePrediction, which sends the form and, on success, swaps in PredictWinFrag.
 * Both tasks share the one dialog field: the caller creates it before execute, onPreExecute shows
 * it, and onPostExecute or onDestroyView dismisses it.
 */
package com.selvovia.aloc.zero2hero.student;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvovia.aloc.R;
import com.selvovia.aloc.models.PredictionModel;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPredictionFrag extends Fragment {

    /**
     * These fields are filled in onActivityCreated by searching the activity's view tree, not the
     * fragment's own view, so each id must be unique in the activity layout as it stands once this
     * fragment is attached.
     */
    TextView tvHeader, tvMessage1, tvMessage2, tvSchool, tvUsername, tvTitle, tvLocation;
    private ListView lvMyList;
    LinearLayout layout1, layout2;
    Button btnPredict;
    Button btnExit;
    EditText etMessage;
    /**
     * A task must not be executed before this is assigned, because both onPreExecute methods call
     * show() on it directly.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching; the fragment manager adds it to the container
        // before onActivityCreated, which is why the activity-wide lookups there find these views.
        View view = inflater.inflate(R.layout.fragment_my_prediction, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lvMyList = (ListView) getActivity().findViewById(R.id.lvMyList);
        tvHeader = (TextView) getActivity().findViewById(R.id.tvHeader);
        tvMessage1 = (TextView) getActivity().findViewById(R.id.tvMessage1);
        tvMessage2 = (TextView) getActivity().findViewById(R.id.tvMessage2);
        tvSchool = (TextView) getActivity().findViewById(R.id.tvSchool);
        tvUsername = (TextView) getActivity().findViewById(R.id.tvUsername);
        tvTitle = (TextView) getActivity().findViewById(R.id.tvTitle);
        tvLocation = (TextView) getActivity().findViewById(R.id.tvLocation);
        layout1 = (LinearLayout) getActivity().findViewById(R.id.layout1);
        layout2 = (LinearLayout) getActivity().findViewById(R.id.layout2);
        btnPredict = (Button) getActivity().findViewById(R.id.btnPredict);
        btnExit = (Button) getActivity().findViewById(R.id.btnExit);
        etMessage = (EditText) getActivity().findViewById(R.id.etMessage);

        // Exit replaces the container's content with a new PredictWinFrag whose arguments carry
        // key="called", the same hand-off the successful prediction path performs.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PredictWinFrag fragment = new PredictWinFrag();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragrament_container, fragment);
                fragmentTransaction.commit();
                Bundle bundle = new Bundle();
                bundle.putString("key", "called");
                fragment.setArguments(bundle);

            }
        });
        // The arguments choose the mode: a non-null "myPrediction" string shows the list, and
        // anything else shows the form; with no arguments at all neither branch runs and only the
        // exit button is wired.
        Bundle bundle = getArguments();
        Resources res = getResources();
        if (bundle != null) {
            if (bundle.getString("myPrediction", null) != null) {
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.GONE);
                tvMessage1.setVisibility(View.GONE);
                tvMessage2.setVisibility(View.GONE);
                etMessage.setVisibility(View.GONE);
                lvMyList.setVisibility(View.VISIBLE);
                // The header is formatted from the username kept in the MyPrefs preferences; a
                // missing entry passes null into the format.
                SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                tvHeader.setText(Html.fromHtml(res.getString(R.string.z2h_myprediction_header, prefs.getString("username", null))));

                // Created before execute because JSONTask.onPreExecute shows it synchronously on
                // this thread.
                dialog = new ProgressDialog(getActivity());
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setMessage("Loading...");
                new JSONTask().execute();
            } else {
                lvMyList.setVisibility(View.GONE);
                // Missing int arguments default to 0, and these values are final so the predict
                // button's anonymous listener can capture them.
                final int contenderID = bundle.getInt("contenderID", 0);
                final int contenderRound = bundle.getInt("contenderRound", 0);
                final int predictNumb = bundle.getInt("predictNumb", 0);
                final int regnumb = bundle.getInt("regnumb", 0);
                final String username = bundle.getString("username", null);
                String photo = bundle.getString("photo", null);
                // photo is appended to base_url with no separator added; for a photo of "p/1.jpg"
                // the URL is base_url immediately followed by p/1.jpg.
                final String photoURL = getString(R.string.base_url) + photo;
                tvHeader.setText(Html.fromHtml(res.getString(R.string.z2h_perdiction_header, contenderRound)));
                tvMessage1.setText(res.getString(R.string.z2h_perdiction_message1, predictNumb, username));
                tvMessage2.setText(res.getString(R.string.z2h_perdiction_message2, username));
                tvSchool.setText("Sch: " + bundle.getString("school", null));
                tvTitle.setText("Title: " + bundle.getString("title", null));
                tvLocation.setText("Location: " + bundle.getString("location", null));
                tvUsername.setText("Name: " + bundle.getString("username", null));
                ImageView ivPhoto = (ImageView) getActivity().findViewById(R.id.ivPhoto);
                ImageLoader.getInstance().displayImage(photoURL, ivPhoto);
                // nextInt(6) yields 0 to 5 and every value has a case, so the hint always carries
                // one of six sample messages; being only a hint, it never counts as typed text.
                Random rand = new Random();
                int radNumb = rand.nextInt(6);
                String suggestMessage = "";
                switch (radNumb) {
                    case 0:
                        suggestMessage = "I am convinced " + username + " will be the winner of Hero challenge.";
                        break;
                    case 1:
                        suggestMessage = "I just predicted that " + username + " will be the next Hero. Make your prediction.";
                        break;
                    case 2:
                        suggestMessage = username + " is an intelligent student, so s/he would make it to the next round";
                        break;
                    case 3:
                        suggestMessage = "All my support goes to " + username + ", the next big Hero";
                        break;
                    case 4:
                        suggestMessage = "I have made my prediction, I hope to win the grand prize soon";
                        break;
                    case 5:
                        suggestMessage = username + " is a brightest student, s/he can win this challenge";
                        break;
                }
                etMessage.setHint("example: " + suggestMessage);
                btnPredict.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = etMessage.getText().toString();

                        // Only a zero-length message is refused; a message made of spaces passes
                        // this check and is sent.
                        if (!message.isEmpty()) {
                            // A new dialog is made for each send, for the same reason as in the
                            // list branch: the task's onPreExecute shows it.
                            dialog = new ProgressDialog(getActivity());
                            dialog.setIndeterminate(true);
                            dialog.setCancelable(false);
                            dialog.setMessage("Sending...");
                            new JSONTaskHandlePrediction(contenderID, contenderRound, regnumb, predictNumb, username, message).execute();
                        } else {
                            Toast toast = Toast.makeText(getActivity(), "Hey Mama, can't see your comment. Type your comment", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }
        }


    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a request still running must not leave its dialog behind
        if (dialog != null) dialog.dismiss();
    }

    /************************************ My Prediction ******************************************/


    public class JSONTask extends AsyncTask<String, String, List<PredictionModel>> {

        /**
         * Field initialisers run when the task is constructed on the UI thread, so the fragment
         * must be attached then for getActivity() to return the activity; the token is read once
         * here.
         */
        SharedPreferences prefs = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
        /**
         * Set only when the reply has a top-level "message"; onPostExecute then shows this text
         * instead of a list.
         */
        String message = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected List<PredictionModel> doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                // A GET with the token and function name in the query string; the token is
                // appended as stored, so with none stored the query carries the text null.
                URL url = new URL(getString(R.string.base_url_api) + "zero2hero?token=" + userToken + "&function=showmyprediction");
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();

                String line = "";

                // readLine drops line breaks, so the body is joined into one string; this is
                // harmless for JSON, where line breaks are only whitespace.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String finalJson = buffer.toString();

                JSONObject parentObject = new JSONObject(finalJson);

                // A "message" key takes precedence over any data in the same reply: the task
                // returns null and the message is shown instead.
                if (parentObject.has("message")) {
                    message = parentObject.getString("message");
                    return null;
                } else {
                    // getString yields the text of the value whether the server sent a real array
                    // or a string holding array JSON, and reparsing that text handles both.
                    JSONArray parentArray = new JSONArray(parentObject.getString("holdMyPrediction"));

                    List<PredictionModel> modelList = new ArrayList<>();

                    Gson gson = new Gson();
                    // Each element is turned back into text and mapped by Gson onto
                    // PredictionModel, keeping the server's order; an empty array gives an empty
                    // list, which shows zero rows without any toast.
                    for (int i = 0; i < parentArray.length(); i++) {
                        JSONObject finalObject = parentArray.getJSONObject(i);
                        PredictionModel prediction = gson.fromJson(finalObject.toString(), PredictionModel.class);
                        modelList.add(prediction);
                    }
                    return modelList;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // This runs on every path, including the early returns above, so the connection is
                // released and the reader closed whatever the outcome.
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
            // Reached after any caught exception. message is still "" and result is null, so
            // onPostExecute says the list could not be loaded.
            return null;
        }

        @Override
        protected void onPostExecute(List<PredictionModel> result) {
            super.onPostExecute(result);
            // Dismissed before the isAdded check so the dialog still closes when the fragment has
            // already been removed.
            dialog.dismiss();
            if (!isAdded()) return; // the user has left this screen
            // A server message wins first, then a parsed list, and a null result without a message
            // falls to the generic failure toast.
            if (!message.equals("")) {
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (result != null) {
                // The adapter is given the application context, which is also what its inflater
                // comes from.
                MyAdapter adapter = new MyAdapter(getActivity().getApplicationContext(), R.layout.row_myprediction, result);
                lvMyList.setAdapter(adapter);
            } else {
                Toast toast = Toast.makeText(getActivity(), "Whoops! Could not load your predictions. Try again later", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    // List_listview customized adapter
    public class MyAdapter extends ArrayAdapter {

        private List<PredictionModel> PredictionModelList;
        private int resource;
        private LayoutInflater inflater;


        /**
         * objects is the same list passed to the base ArrayAdapter, so getView reads each row from
         * it by position.
         */
        public MyAdapter(Context context, int resource, List<PredictionModel> objects) {
            super(context, resource, objects);
            PredictionModelList = objects;
            this.resource = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated and its child views cached in the tag once, and a recycled row
            // reuses that tag instead of searching again.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(resource, null);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.tvRound = (TextView) convertView.findViewById(R.id.tvRound);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tvBragClass = (TextView) convertView.findViewById(R.id.tvBragClass);
                holder.tvMyPrediction = (TextView) convertView.findViewById(R.id.tvMyPrediction);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The progress bar is not cached in the holder and is looked up on each bind; the
            // listener below shows it while the photo loads and hides it on failure, completion or
            // cancellation.
            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.tvUsername.setText(PredictionModelList.get(position).getUsername());
            holder.tvRound.setText("[ Round: " + PredictionModelList.get(position).getRound() + " ]");
            holder.tvTitle.setText("Title: " + PredictionModelList.get(position).getSoloTitle() + " | ");
            holder.tvBragClass.setText(PredictionModelList.get(position).getBragClass() + " Class");
            holder.tvMyPrediction.setText("Predict : " + PredictionModelList.get(position).getCountPredict());
            holder.tvStatus.setText(" | Status: " + PredictionModelList.get(position).getStatus());

            // As in the form, the row's photo path is appended directly to base_url.
            String photoURL = getString(R.string.base_url) + PredictionModelList.get(position).getPhoto();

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

        class ViewHolder {
            private TextView tvUsername;
            private TextView tvRound;
            private ImageView ivPhoto;
            private TextView tvTitle;
            private TextView tvBragClass;
            private TextView tvMyPrediction;
            private TextView tvStatus;
        }
    }



    /************************************ Hand  Prediction process ******************************************/

    public class JSONTaskHandlePrediction extends AsyncTask<String, String, Boolean> {

        /**
         * As in JSONTask, these initialisers need the fragment attached when the task is
         * constructed, and the token is read once.
         */
        SharedPreferences preferences = getActivity().getSharedPreferences("Token", Context.MODE_PRIVATE);
        private String userToken = preferences.getString("Token", null);
        private int mContenderID, mRegnumb, mPredictNumb, mContenderRound;
        private String mUsername, mMessage;
        /**
         * Filled only from a successful reply and shown in the toast after switching to
         * PredictWinFrag.
         */
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        JSONTaskHandlePrediction(int contenderID, int contenderRound, int regnumb, int predictNumb, String username, String message) {

            mUsername = username;
            mContenderID = contenderID;
            mRegnumb = regnumb;
            mPredictNumb = predictNumb;
            mContenderRound = contenderRound;
            mMessage = message;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // Message and username are URL-encoded as UTF-8, the numbers go in as decimal
                // digits and the token as stored; everything travels in the query string of a POST
                // that writes no body.
                URL url = new URL(getString(R.string.base_url_api) + "zero2hero?function=handleMyprediction&contenderID=" + mContenderID + "&predictNumb=" + mPredictNumb + "&regnumb=" + mRegnumb + "&contenderRound=" + mContenderRound + "&message=" + URLEncoder.encode(mMessage, "UTF-8") + "&username=" + URLEncoder.encode(mUsername, "UTF-8") + "&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String finalJson = buffer.toString();
                JSONObject jsonObject = new JSONObject(finalJson);
                // getString throws JSONException when the reply lacks "message", which lands in
                // the catch and yields false, so true means the request completed and the reply
                // carried a message.
                message = jsonObject.getString("message");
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

            // Reached only through one of the catches above.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (!isAdded()) return; // the user has left this screen
            // On false the dialog closes and the form stays as typed.
            if (result) {
                // On success the form is replaced by a new PredictWinFrag with key="called", as
                // the exit button does, and the server's message is toasted.
                PredictWinFrag fragment = new PredictWinFrag();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragrament_container, fragment);
                fragmentTransaction.commit();
                Bundle bundle = new Bundle();
                bundle.putString("key", "called");
                fragment.setArguments(bundle);

                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getActivity(), "Whoops! Your prediction was not sent. Try again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
