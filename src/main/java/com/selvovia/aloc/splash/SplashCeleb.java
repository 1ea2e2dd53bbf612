/*
 * Shows the featured celeb that Welcome's background task saved in the "CelebSplashPref"
 * preferences. It fills the labels with those values and two message lines built by
 * helperFunctions.processSplashScreen, then loads the celeb photo over the network with Universal
 * Image Loader while a progress bar shows. Each of the four buttons closes this screen. Three of
 * them also open the solo test, the solo table or the prediction screen.
 */
package com.selvovia.aloc.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.zero2hero.student.PredictWin;
import com.selvovia.aloc.SoloMode.student.SoloActivity;
import com.selvovia.aloc.SoloMode.student.SoloTable;
import com.selvovia.aloc.helperFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.fabric.sdk.android.Fabric;

public class SplashCeleb extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_celeb);
        TextView tvUsername = (TextView) findViewById(R.id.tvUsername);
        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        TextView tvMessage1 = (TextView) findViewById(R.id.tvMessage1);
        TextView tvMessage2 = (TextView) findViewById(R.id.tvMessage2);
        TextView tvFanMessage = (TextView) findViewById(R.id.tvFanMessage);
        Button btnTakeTest = (Button) findViewById(R.id.btnTakeest);
        Button btnMenu = (Button) findViewById(R.id.btnMenu);
        Button btnTop = (Button) findViewById(R.id.btnTopCadet);
        Button btnGenPredict = (Button) findViewById(R.id.btnGenPredict);


        // Configures the shared ImageLoader singleton so that images are cached in memory and on
        // disk. displayImage below relies on this setup having run first.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(imageConfig);

        // Every value defaults to null when Welcome has not stored a celeb yet; string
        // concatenation then prints it literally, e.g. location null shows "Location: null".
        SharedPreferences preferences = getSharedPreferences("CelebSplashPref", MODE_PRIVATE);
        String username = preferences.getString("username", null);
        String location = preferences.getString("location", null);
        String points = preferences.getString("points", null);
        String photo = preferences.getString("photo", null);
        String sex = preferences.getString("sex", null);
        String description = preferences.getString("description", null);

        // Only the first two entries of the returned array are used, so it must hold at least two
        // strings.
        String [] celebData = helperFunctions.processSplashScreen(sex,location,points);

        tvLocation.setText("Location: "+location);
        tvMessage1.setText(celebData[0]);
        tvMessage2.setText(celebData[1]);
        tvUsername.setText("ALOC Celeb: "+username);
        tvFanMessage.setText("Message to Fans: "+description);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);

        // The stored photo is a path relative to base_url; a null photo yields a URL ending in
        // "null", which takes the onLoadingFailed path.
        String photoURL = getString(R.string.base_url)+photo;

        // The bar is shown when loading starts and hidden on each of the three ending callbacks
        // (failed, complete, cancelled), so it never keeps spinning after the request ends.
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

        // Each navigating button finishes this screen before opening the next, so the splash is
        // not left on the back stack.
        btnTakeTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(SplashCeleb.this, SoloActivity.class);
                startActivity(intent);
            }
        });

        // The menu button only finishes, which returns to whatever screen launched this one.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(SplashCeleb.this, SoloTable.class);
                startActivity(intent);
            }
        });

        btnGenPredict.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(SplashCeleb.this, PredictWin.class);
                startActivity(intent);
            }
        });

    }

}
