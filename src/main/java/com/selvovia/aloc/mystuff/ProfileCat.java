/*
 * Collects profile details in a form, validates them and posts them to the server, then stores the
 * returned user record in local preferences. onCreate prefills username and phone from "MyPrefs"
 * and keeps the spinner and radio choices in fields. The Save button runs attemptSave, which
 * checks the text fields and, when they pass and a network is available, starts JSONTaskPost. That
 * task shows the progress dialog, sends the form, writes the reply back into "MyPrefs" on success,
 * and its onPostExecute closes the screen with a toast either way.
 */
package com.selvovia.aloc.mystuff;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.helperFunctions;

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

public class ProfileCat extends AppCompatActivity {
    TextView tvOne,tvTwo,tvThree,tvFour,tvFive,tvIntro;
    /**
     * Only sex gets an initial value here; the other fields stay null until a spinner selection,
     * the preference read below or a save attempt fills them.
     */
    String location,network,username,phone,referral,emailAdress,description,name,sex = "M";
    /**
     * Non-null once a save has started; attemptSave checks it to refuse a second request.
     */
    private JSONTaskPost mAuthTask=null;
    /**
     * Created in attemptSave just before the task starts; onPreExecute shows it, and onPostExecute
     * and onDestroy dismiss it.
     */
    private ProgressDialog dialog;
    Spinner spinOne,spinTwo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_profile_cat);
        tvIntro = (TextView)findViewById(R.id.tvIntro);
        tvOne = (TextView)findViewById(R.id.actvOne);
        tvTwo = (TextView)findViewById(R.id.actvTwo);
        tvThree = (TextView)findViewById(R.id.actvThree);
        tvFour = (TextView)findViewById(R.id.actvFour);
        tvFive = (TextView)findViewById(R.id.actvFive);
        Button btnEnter = (Button)findViewById(R.id.btnTap);
        RadioGroup rbgGroup = (RadioGroup)findViewById(R.id.rbg);
        spinOne  = (Spinner) findViewById(R.id.spnOne);
        spinTwo = (Spinner)findViewById(R.id.spnTwo);
        btnEnter.setText("Save");
        // A successful save writes username and phone back to this same file, so a reopened form
        // shows the last saved values; a missing key gives null, which leaves the field empty.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        String usernameString = prefs.getString("username", null);
        String phoneString = prefs.getString("phone", null);
        emailAdress = prefs.getString("email", null);


        tvOne.setHint("Full Name");
        tvTwo.setText(usernameString);
        tvThree.setText(phoneString);
        tvThree.setHint("Phone Number");
        tvFour.setHint("Message to Fans");
        tvFive.setHint("Tutorial Center");
        tvIntro.setText(getString(R.string.profile_personal));
        ArrayAdapter<CharSequence> networkAdapter = ArrayAdapter.createFromResource(this,
                R.array.network_array, android.R.layout.simple_spinner_item);
        networkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinOne.setAdapter(networkAdapter);
        // A spinner reports its initial selection once laid out, so network and location normally
        // hold the first entries even if the user never changes them.
        spinOne.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                network = spinOne.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<CharSequence> locationAdapter = ArrayAdapter.createFromResource(this,
                R.array.location_array, android.R.layout.simple_spinner_item);
        locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTwo.setAdapter(locationAdapter);
        spinTwo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                location = spinTwo.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });
    }

    /**
     * Takes the clicked RadioButton; only a checked button changes sex, so an uncheck event keeps
     * the previous value.
     */
    public void onRadioButtonClicked(View view){
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()){
            case R.id.rbMale:
                if(checked){
                    sex = "M";
                }
                break;
            case R.id.rbFemale:
                if(checked){
                    sex = "F";
                }
                break;
        }
    }


    private void attemptSave() {
        // The task reference is set once and not reset, so taps while a save runs, or after it,
        // are ignored.
        if(mAuthTask!= null){
            return;
        }

        // tvFive is neither cleared nor checked, so the referral may be left empty.
        tvOne.setError(null);
        tvTwo.setError(null);
        tvThree.setError(null);
        tvFour.setError(null);

        name = tvOne.getText().toString();
        username = tvTwo.getText().toString();
        phone = tvThree.getText().toString();
        description = tvFour.getText().toString();
        referral = tvFive.getText().toString();

        // Every check runs instead of stopping at the first error, so each bad field shows its
        // message; focusView ends on the last failing field in check order (name, username,
        // description, phone), e.g. an empty name plus a bad phone focuses the phone field.
        boolean cancel = false;
        View focusView = null;

        //Check name field

        if (TextUtils.isEmpty(name)) {
            tvOne.setError(getString(R.string.error_field_required));
            focusView = tvOne;
            cancel = true;
        } else if (!isNameValid(name)) {
            tvOne.setError(getString(R.string.error_invalid_entry));
            focusView = tvOne;
            cancel = true;
        }


        if (TextUtils.isEmpty(username)) {
            tvTwo.setError(getString(R.string.error_field_required));
            focusView = tvTwo;
            cancel = true;
        } else if (!isUsernameValid(username)) {
            tvTwo.setError(getString(R.string.error_invalid_entry));
            focusView = tvTwo;
            cancel = true;
        }


        if (TextUtils.isEmpty(description)) {
            tvFour.setError(getString(R.string.error_field_required));
            focusView = tvFour;
            cancel = true;
        }

        //Check Phone Number

        if (TextUtils.isEmpty(phone)) {
            tvThree.setError(getString(R.string.error_field_required));
            focusView = tvThree;
            cancel = true;
        } else if (!isPhoneValid(phone)) {
            tvThree.setError(getString(R.string.error_invalid_phone));
            focusView = tvThree;
            cancel = true;
        }

        if(sex.isEmpty()){
            cancel = true;
        }
        //if no error then go ahead with the editing of profile

        if (cancel) {
            focusView.requestFocus();
        } else {
            //Check if Network is available
            boolean isNetworkAvailable = helperFunctions.isNetworkStatusAvialable(getApplicationContext());
            // With no network the save does nothing and mAuthTask stays null, so Save can be
            // tapped again later.
            if (isNetworkAvailable) {
                dialog = new ProgressDialog(this);
                dialog.setIndeterminate(true);
                // Not cancelable, so the user cannot dismiss it while the request runs; it leaves
                // only through onPostExecute or onDestroy.
                dialog.setCancelable(false);
                dialog.setMessage("Updating profile. Please wait...");
                mAuthTask = new JSONTaskPost();
                mAuthTask.execute();
            }
        }
    }



    private boolean isPhoneValid(String pNumber) {
        // Accepts one or more ASCII digits only, so "0123" passes while a leading "+" or any space
        // fails.
        return  pNumber.matches("[0-9]+");
    }

    private boolean isNameValid(String sName) {
        Boolean value = false;
        // Length must be 4 to 199: "abc" fails, "abcd" passes.
        if (sName.length() > 3 && sName.length()<200){
            value = true;
        }
        return value;
    }

    private boolean isUsernameValid(String username) {
        Boolean value = false;
        // Length must be 4 to 9: "abcd" passes, "abcdefghij" with 10 characters fails.
        if (username.length() > 3 && username.length()<10){
            value = true;
        }
        return value;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a save still running must not leave its dialog on the destroyed screen
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Inner class, so it reads the form values straight from the activity fields that attemptSave
     * filled before execute; the params argument is not used.
     */
    public class JSONTaskPost extends AsyncTask<String,String,Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }
        /**
         * These initializers run when attemptSave constructs the task on the UI thread, so the
         * token is read before the background work starts; a missing token gives null.
         */
        SharedPreferences preferences = getSharedPreferences("Token", MODE_PRIVATE);
        private String userToken = preferences.getString("Token",null);

        @Override
        protected Boolean doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            String editProfileMessage;
            // These locals shadow the activity fields of the same names. That is why the form below
            // reaches the fields through ProfileCat.this.
            int id;
            String username;
            String solostatus;
            String bragstatus;
            String phone;
            String photo;
            String email;
            String sex;

            try{
                // The token and the profile travel in the POST body, kept out of the URL that logs
                // record; every value is URL-encoded as UTF-8.
                URL myUrl = new URL(getString(R.string.base_url_api)+"profile?function=profile");
                String form = "name="
                        +URLEncoder.encode(name,"UTF-8")+"&username="+URLEncoder.encode(ProfileCat.this.username, "UTF-8")+
                        "&location="+URLEncoder.encode(String.valueOf(location), "UTF-8")+"&description="+URLEncoder.encode(description, "UTF-8")+"&phone="+URLEncoder.encode(ProfileCat.this.phone, "UTF-8")+"&network="+URLEncoder.encode(String.valueOf(network), "UTF-8")+"&sex="+URLEncoder.encode(ProfileCat.this.sex, "UTF-8")+
                        "&email="+URLEncoder.encode(String.valueOf(emailAdress), "UTF-8")+"&referral="+URLEncoder.encode(referral, "UTF-8")+
                        "&token="+URLEncoder.encode(String.valueOf(userToken), "UTF-8");
                connection = (HttpURLConnection)myUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Gives establishing the connection 5 seconds; a timeout raises an IOException
                // that ends in the catch below and a false result.
                connection.setConnectTimeout(5000);
                connection.connect();
                // getInputStream below completes the request, and HttpURLConnection throws an
                // IOException there for error status codes, which also yields false.
                connection.getOutputStream().write(form.getBytes("UTF-8"));

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";
                // readLine drops the line breaks, so the body becomes one string, which JSONObject
                // parses the same way.
                while((line = reader.readLine()) != null){
                    buffer.append(line);
                }

                String getResult = buffer.toString();
                JSONObject fullJSON = new JSONObject(getResult);
                editProfileMessage = fullJSON.getString("message");

                // The comparison is exact and case-sensitive; any other message returns false and
                // gets the failure toast.
                if(editProfileMessage.equals("Success")){
                    // Reading "users" as text and parsing it again accepts the record whether it
                    // arrives as a nested object or as a JSON string; any missing key throws
                    // JSONException before anything is stored.
                    JSONObject jsonUserDetail = new JSONObject(fullJSON.getString("users"));
                    id = jsonUserDetail.getInt("id");
                    username = jsonUserDetail.getString("username");
                    solostatus = jsonUserDetail.getString("solostatus");
                    bragstatus = jsonUserDetail.getString("bragstatus");
                    phone = jsonUserDetail.getString("phone");
                    photo = jsonUserDetail.getString("photo");
                    email = jsonUserDetail.getString("email");
                    sex = jsonUserDetail.getString("sex");

                    // Written only after every value has been read, so a partial record is never
                    // saved; the keys "status" and "bragStatus" differ from the JSON names, and
                    // commit's synchronous write runs on the background thread.
                    SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("id", id);
                    editor.putString("username", username);
                    editor.putString("bragStatus", bragstatus);
                    editor.putString("status", solostatus);
                    editor.putString("photo",photo);
                    editor.putString("phone",phone);
                    editor.putString("sex",sex);
                    editor.putString("email",email);
                    editor.commit();
                    return true;
                }else{
                    return false;
                }
            }catch(MalformedURLException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally{
                // finally also runs on the return paths above, so the connection is released after
                // success too.
                if(connection !=null){
                    connection.disconnect();
                }
                try{
                    if(reader != null){
                        reader.close();
                    }
                }catch(IOException ex){
                    ex.printStackTrace();

                }}
            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // Both branches close the screen; any failure, whether network, parse or a non-Success
            // message, shows the same username message, and the toast still appears because
            // finish() only schedules the close.
            if (result) {

                finish();
                Toast toast = Toast.makeText(ProfileCat.this, "Profile Update was successful", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            } else {
                finish();
                Toast toast = Toast.makeText(ProfileCat.this, "Update failed! Use a different username", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

}
