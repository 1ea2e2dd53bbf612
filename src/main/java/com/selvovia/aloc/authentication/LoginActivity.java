/*
 * Checks the two login fields, then runs a background POST that trades them for a token.
 * attemptLogin clears old errors and flags each empty field. It builds the dialog and starts
 * JSONTaskPost only when both fields are filled and helperFunctions.isNetworkStatusAvialable
 * returns true. The task stores the token itself in doInBackground, so the token is already saved
 * when onPostExecute finishes this activity and opens Welcome. On failure, the toast shows the
 * server's message if one was read, and a connection hint otherwise.
 */
package com.selvovia.aloc.authentication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.helperFunctions;
import com.selvovia.aloc.splash.Welcome;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with username and password, stores the returned token as "Token" in the
 * "Token" preferences and goes back to Welcome.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText etUsername, etPassword;
    /**
     * Built anew on each login attempt, just before the task starts. The task shows it in
     * onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);
        etUsername = (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        etUsername.setError(null);
        etPassword.setError(null);
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        // Records which field gets focus. The username check runs second, so when both fields are
        // empty both show errors and focus lands on etUsername.
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_field_required));
            focusView = etPassword;
        }
        if (TextUtils.isEmpty(username)) {
            etUsername.setError(getString(R.string.error_field_required));
            focusView = etUsername;
        }
        // Any validation error stops here and sends no request. A failed network check also sends
        // nothing and shows no message.
        if (focusView != null) {
            focusView.requestFocus();
        } else if (helperFunctions.isNetworkStatusAvialable(this)) {
            dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("Signing in. Please wait...");
            new JSONTaskPost(username, password).execute();
        }
    }

    public class JSONTaskPost extends AsyncTask<Void, Void, Boolean> {
        /**
         * The values are captured when the button is tapped, so edits made while the request runs
         * do not change it.
         */
        private final String mUsername, mPassword;
        /**
         * Set only once the reply parses as a JSON object with a message key. It stays null after
         * network or parse failures, and onPostExecute uses that to choose the toast text.
         */
        private String message;

        JSONTaskPost(String username, String password) {
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // Both values are URL-encoded as UTF-8, so characters such as & or spaces cannot
                // break the query. They are sent in the query string of a POST that has no body.
                URL url = new URL(getString(R.string.base_url_api) + "login?username=" + URLEncoder.encode(mUsername, "UTF-8")
                        + "&password=" + URLEncoder.encode(mPassword, "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Limits only the connect phase, to 5000 ms.
                connection.setConnectTimeout(5000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                // The reply must be a JSON object with a message key. Otherwise a JSONException is
                // caught and the method falls through to return false.
                JSONObject jObject = new JSONObject(buffer.toString());
                message = jObject.getString("message");
                // An exact, case-sensitive match: only the text Success stores a token. Any other
                // message returns false and becomes the toast text.
                if (message.equals("Success")) {
                    SharedPreferences.Editor editor = getSharedPreferences("Token", MODE_PRIVATE).edit();
                    editor.putString("Token", jObject.getString("token"));
                    // commit writes synchronously, so the token is stored before the task returns
                    // true and Welcome starts.
                    editor.commit();
                    return true;
                }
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
            // Reached on every path except success, including after a caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result) {
                // finish is called before startActivity. Welcome still launches, and the login
                // screen is not left on the back stack.
                finish();
                Intent intent = new Intent(LoginActivity.this, Welcome.class);
                startActivity(intent);
            } else {
                Toast toast = Toast.makeText(LoginActivity.this,
                        message != null ? message : "Whoops! Check internet connection", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
