/*
 * Acts as the hub screen: seven image buttons share one click handler that opens the matching
 * screen, and three of them reach MainMenu with a "type" extra that picks its section. On creation
 * it subscribes to a messaging topic and starts UserDetailTask. Under a progress dialog that can't
 * be dismissed, that task fetches the signed-in user's data with the stored token and writes it
 * into three preference files: "MyPrefs", "CelebSplashPref" (read by SplashCeleb) and
 * "NavDrawerNotify". On success it sometimes opens SplashCeleb; on failure it closes this screen
 * and sends the user to login. The tv and dialog fields are shared between the activity and the
 * task.
 */
package com.selvovia.aloc.splash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selvovia.aloc.R;
import com.selvovia.aloc.authentication.LoginActivity;
import com.selvovia.aloc.helperFunctions;
import com.selvovia.aloc.mainmenu.GameMode;
import com.selvovia.aloc.mainmenu.MainMenu;
import com.selvovia.aloc.mystuff.MyStuff;
import com.selvovia.aloc.talkzone.TalkZone;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Welcome extends Activity implements OnClickListener {
    private TextView tv;
    private ProgressDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.welcome);
        ImageButton ibMainMenu = (ImageButton)findViewById(R.id.ibMainMenu);
        ibMainMenu.setOnClickListener(this);
        ImageButton ibMyStuff = (ImageButton)findViewById(R.id.ibMyStuff);
        ibMyStuff.setOnClickListener(this);
        ImageButton ibTalkZone = (ImageButton)findViewById(R.id.ibTalkZone);
        ibTalkZone.setOnClickListener(this);
        ImageButton ibPlay = (ImageButton)findViewById(R.id.ibPlay);
        ibPlay.setOnClickListener(this);
        ImageButton ibGetSocial = (ImageButton)findViewById(R.id.ibGetSocial);
        ibGetSocial.setOnClickListener(this);
        ImageButton ibPredict = (ImageButton)findViewById(R.id.ibPredict);
        ibPredict.setOnClickListener(this);
        ImageButton ibTask = (ImageButton)findViewById(R.id.ibTask);
        ibTask.setOnClickListener(this);
        FirebaseMessaging.getInstance().subscribeToTopic("test");
        FirebaseInstanceId.getInstance().getToken();

        tv = (TextView)findViewById(R.id.tvdata);

        // The dialog is created here but shown only by the task's onPreExecute and dismissed only
        // in onPostExecute.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        // Without the cancel option the user cannot close the dialog while the request runs.
        dialog.setCancelable(false);
        dialog.setMessage("Fetching details. Please wait...");
        if(helperFunctions.isNetworkStatusAvialable(Welcome.this)) {

        }
        // A fresh task starts on each onCreate, so recreating the activity fetches and saves the
        // data again.
        new UserDetailTask().execute();

    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ibMainMenu){
            Intent intent = new Intent(Welcome.this, MainMenu.class);
            intent.putExtra("type", "default");
            startActivity(intent);
        }else
        if(v.getId() == R.id.ibMyStuff){
            Intent intent = new Intent(Welcome.this, MyStuff.class);
            startActivity(intent);
        }else
        if (v.getId() == R.id.ibGetSocial){
            Intent intent = new Intent(Welcome.this, MainMenu.class);
            intent.putExtra("type", "getSocial");
            startActivity(intent);
        }else
        if (v.getId() == R.id.ibPredict){
            Intent intent = new Intent(Welcome.this, SplashCeleb.class);
            startActivity(intent);
        }else
        if (v.getId() == R.id.ibTalkZone){
            Intent intent = new Intent(Welcome.this, TalkZone.class);
            startActivity(intent);
        }else
        if (v.getId() == R.id.ibTask){
            Intent intent = new Intent(Welcome.this, MainMenu.class);
            intent.putExtra("type", "task");
            startActivity(intent);
        }else
        if (v.getId() == R.id.ibPlay){
            Intent intent = new Intent(Welcome.this, GameMode.class);
            startActivity(intent);
        }
    }

    /**
     * Inner (non-static) so it can call the activity's getSharedPreferences and getString and use
     * its dialog and tv fields. The field initializers run when the task is built in onCreate, on
     * the UI thread, so the token is read once then; with no token stored it is null and the query
     * becomes "token=null".
     */
    public class UserDetailTask extends  AsyncTask<Void, Void, Boolean> {
        SharedPreferences preferences = getSharedPreferences("Token", MODE_PRIVATE);
        private String userToken = preferences.getString("Token", null);
        private String username;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            String resultBuffer = "";
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                // The token is appended to the query string as it is, without URL encoding.
                URL url = new URL(getString(R.string.base_url_api) + "userdata?token=" + userToken);
                urlConnection = (HttpURLConnection) url.openConnection();

                // Give it 5seconds before the request times out
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                // Start the query
                urlConnection.connect();

                // HttpURLConnection throws an IOException here for error statuses (400 and up), so
                // a rejected token ends in the false path.
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuffer buffer = new StringBuffer();
                String line;
                // readLine drops line terminators, so the lines are joined with no separators;
                // that does not affect the JSON parse.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                resultBuffer = buffer.toString();

                // Any missing key or wrong type below throws JSONException and makes the task
                // return false.
                JSONObject json = new JSONObject(resultBuffer);
                JSONObject userObject = json.getJSONObject("user");
                JSONObject celebSplashObj = json.getJSONObject("celebSplash");

                int countDM = json.getInt("countDM");
                int postReactivated = json.getInt("postReactivated");
                int countFriendRequest = json.getInt("countFriendRequest");
                int countUnseenResult = json.getInt("countUnseenResult");
                int countYouWereTag = json.getInt("countYouWereTag");

                int id = userObject.getInt("id");
                username = userObject.getString("username");
                String soloStatus = userObject.getString("solostatus");
                String bragStatus = userObject.getString("bragstatus");
                String photo = userObject.getString("photo");
                String phone = userObject.getString("phone");
                String email = userObject.getString("email");
                String sex = userObject.getString("sex");

                //save them in shared preference
                SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
                editor.putInt("id", id);
                editor.putString("username", username);
                editor.putString("bragStatus", bragStatus);
                // The server's "solostatus" is stored under the key "status".
                editor.putString("status", soloStatus);
                editor.putString("phone", phone);
                editor.putString("photo", photo);
                editor.putString("sex", sex);
                editor.putString("email", email);
                // commit() writes synchronously, which is acceptable here because doInBackground
                // runs off the UI thread.
                editor.commit();


                // "MyPrefs" is already committed when these fields are read, so a bad celeb field
                // still leaves the user's data saved while the task reports failure.
                int celebid = celebSplashObj.getInt("id");
                // Points are stored as a string because SplashCeleb reads them with getString;
                // storing an int under the same key would make that read throw ClassCastException.
                String points = String.valueOf(celebSplashObj.getInt("points"));
                String celebUsername = celebSplashObj.getString("username");
                String location = celebSplashObj.getString("location");
                String celebphoto = celebSplashObj.getString("photo");
                String celebsex = celebSplashObj.getString("sex");
                String description = celebSplashObj.getString("description");

                //save them in shared preference
                SharedPreferences.Editor editorwelcome = getSharedPreferences("CelebSplashPref", MODE_PRIVATE).edit();
                editorwelcome.putInt("id", celebid);
                editorwelcome.putString("points", points);
                editorwelcome.putString("username", celebUsername);
                editorwelcome.putString("location", location);
                editorwelcome.putString("photo", celebphoto);
                editorwelcome.putString("sex", celebsex);
                editorwelcome.putString("description", description);
                editorwelcome.commit();

                //save number of pdm etc
                SharedPreferences.Editor editednotification = getSharedPreferences("NavDrawerNotify", MODE_PRIVATE).edit();
                editednotification.putInt("countDM", countDM);
                editednotification.putInt("postReactivated", postReactivated);
                editednotification.putInt("countFriendRequest", countFriendRequest);
                editednotification.putInt("countUnseenResult", countUnseenResult);
                editednotification.putInt("countYouWereTag", countYouWereTag);
                editednotification.commit();


                // True is returned only after all three preference files are committed.
                return true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The finally block runs on both the success and the failure path, releasing the
                // connection and the reader.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after one of the caught exceptions.
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed first so that the dialog closes whatever the result is.
            dialog.dismiss();
            super.onPostExecute(result);

            if (result) {
                tv.setText("");

                // Show the celeb splash roughly one time in four
                Random rand = new Random();
                // nextInt(4) yields 0 to 3, and only 1 opens SplashCeleb; for example a draw of 0,
                // 2 or 3 stays on this screen.
                final int radNumb = rand.nextInt(4);
                if (radNumb == 1) {
                    Intent intent = new Intent(Welcome.this, SplashCeleb.class);
                    startActivity(intent);
                }
            }else {
                // Finishing takes Welcome off the back stack, so Back from the login screen does
                // not come back to this failed state.
                finish();

                tv.setText("failed");

                Toast toast= Toast.makeText(Welcome.this,
                        "Whoops! Check internet connection or login again", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Intent intent = new Intent(Welcome.this, LoginActivity.class);
                startActivity(intent);
            }

        }
    }
}
