/*
 * Picks the first fragment from the intent's "type" extra and lets the options menu swap fragments
 * in the same container. showFragment is the one path for every swap, passing the chosen type as
 * the fragment's "type" argument and replacing whichever fragment is showing.
 */
package com.selvovia.aloc.mainmenu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;

import io.fabric.sdk.android.Fabric;

/**
 * Hosts MainMenuFrag for the "type" extra, or GameStoryFrag for "task". The options menu opens
 * the boost and advance lists and the game story.
 */
public class MainMenu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_achievement);
        setSupportActionBar(toolbar);

        // Any value other than "task", including null, opens MainMenuFrag.
        String type = getIntent().getStringExtra("type");
        if ("task".equals(type)) {
            showFragment(new GameStoryFrag(), type);
        } else {
            showFragment(new MainMenuFrag(), type);
        }
    }

    /**
     * Arguments are attached only for a non-null type, so GameStoryFrag opened from the story item
     * gets no arguments Bundle at all.
     */
    private void showFragment(Fragment fragment, String type) {
        if (type != null) {
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            fragment.setArguments(bundle);
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace removes whatever fragment the container holds, so the menu items never stack
        // fragments on top of each other.
        fragmentTransaction.replace(R.id.fragrament_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.boost) {
            showFragment(new MainMenuFrag(), "boost");
            return true;
        } else if (id == R.id.advance) {
            showFragment(new MainMenuFrag(), "advance");
            return true;
        } else if (id == R.id.story) {
            showFragment(new GameStoryFrag(), null);
            return true;
        }
        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
