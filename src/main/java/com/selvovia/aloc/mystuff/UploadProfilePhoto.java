/*
 * The user picks an image through the system picker, and onActivityResult previews it and, when
 * the network check passes, starts JSONTask with the chosen URI. JSONTask streams the content
 * bytes as a raw POST body, reads the JSON reply and, on success, writes the returned path into
 * preferences before reporting back. The activity and the task share the dialog field:
 * onActivityResult creates it, onPreExecute shows it and onPostExecute dismisses it, so the dialog
 * must exist before the task is executed. The auth token comes from the "Token" preferences file.
 */
package com.selvovia.aloc.mystuff;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.helperFunctions;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick an image, shows it and uploads its bytes as the new profile photo. The path
 * the server returns is stored as "photo" in "MyPrefs", where the drawer headers read it.
 */
public class UploadProfilePhoto extends AppCompatActivity {
    /**
     * Request code sent with the picker intent and matched in onActivityResult. Results for any
     * other request code are ignored there.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Built fresh for each pick just before the task starts. The task's onPreExecute and
     * onPostExecute depend on it being set.
     */
    private ProgressDialog dialog;
    private ImageView ivPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_upload_profile_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.my_profile);
        setSupportActionBar(toolbar);

        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        Button btnPick = (Button) findViewById(R.id.btnPick);
        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The chosen item comes back to onActivityResult tagged with PICK_IMAGE.
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must hold. A cancelled picker returns a non-OK result code, and a null
        // intent or URI would leave nothing to open, so any of these cases is ignored.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The preview is set before the network check. When offline, the picture is shown but
            // nothing is uploaded and no message appears.
            ivPhoto.setImageURI(uri);
            if (helperFunctions.isNetworkStatusAvialable(this)) {
                dialog = new ProgressDialog(this);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setMessage("Uploading photo. Please wait...");
                // The URI is passed through the constructor, so execute() gets no params and
                // doInBackground ignores them.
                new JSONTask(uri).execute();
            }
        }
    }

    /**
     * Sends the picked image as the POST body. True only for a "Success" reply, after the new
     * photo path has been stored.
     */
    public class JSONTask extends AsyncTask<String, String, Boolean> {

        /**
         * Field initializers run when the task is constructed on the UI thread, so the token is
         * read once per upload. It is null if no "Token" entry exists.
         */
        SharedPreferences prefs = getSharedPreferences("Token", Context.MODE_PRIVATE);
        String userToken = prefs.getString("Token", null);
        private final Uri mUri;

        JSONTask(Uri uri) {
            mUri = uri;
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
            InputStream image = null;
            try {
                URL url = new URL(getString(R.string.base_url_api) + "profile?function=uploadphoto&token=" + userToken);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // setDoOutput(true) is needed before getOutputStream can be used. The body is the
                // raw image bytes with no multipart wrapping and no content type set here.
                connection.setDoOutput(true);

                image = getContentResolver().openInputStream(mUri);
                OutputStream out = connection.getOutputStream();
                // The image is copied in 4096-byte chunks, writing only count bytes each time
                // because the last read is usually short. For example, a 10000-byte file goes out
                // as 4096, 4096 and 1808 bytes.
                byte[] bytes = new byte[4096];
                int count;
                while ((count = image.read(bytes)) != -1) {
                    out.write(bytes, 0, count);
                }
                // The body is closed before the response is read, so the request is complete when
                // getInputStream waits for the reply.
                out.close();

                // A 4xx or 5xx status makes getInputStream throw IOException, which ends in the
                // catch and returns false.
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                JSONObject jObject = new JSONObject(buffer.toString());
                // Only the exact text "Success" counts. Any other message falls through to return
                // false, and a reply without "message" or "photo" throws JSONException.
                if (jObject.getString("message").equals("Success")) {
                    SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("photo", jObject.getString("photo"));
                    // commit() writes synchronously, so the new path is stored before true is
                    // returned and the toast appears.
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
                    if (image != null) {
                        image.close();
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
            // The dialog is dismissed on both outcomes before the toast is shown.
            dialog.dismiss();
            Toast toast = Toast.makeText(UploadProfilePhoto.this, result ? "Your profile photo was uploaded"
                    : "Whoops! Your photo could not be uploaded. Try again", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
