/*
 * Hosts a screen with a navigation drawer that shows one Zero2HeroFrag at a time and tells it what
 * to display through a "type" string argument. onCreate picks the first fragment from the
 * launching intent's "type" extra, then wires the toolbar and drawer. Drawer items either swap in
 * a new fragment with another type or start other activities. Back closes an open drawer before
 * leaving the screen.
 */
package com.selvovia.aloc.zero2hero.student;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.selvovia.aloc.R;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mainmenu.MainMenu;
import com.selvovia.aloc.mchats.MChats;
import com.selvovia.aloc.zero2hero.Zero2HeroFrag;

public class Zero2HeroActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zero2_hero);

        // The launching intent must carry extras holding a "type" string. Only "how2play" and
        // "examBoard" add a fragment here. Any other value leaves the container empty until a
        // drawer item is chosen.
        String type = getIntent().getExtras().getString("type");

        if(type.equals("how2play")){
            Zero2HeroFrag frag = new Zero2HeroFrag();
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            // replace removes whatever fragment is in fragrament_container, so only one
            // Zero2HeroFrag is shown at a time. The transaction is not put on the back stack, so
            // Back does not step through earlier fragments.
            fragTransaction.replace(R.id.fragrament_container, frag);
            fragTransaction.commit();

            Bundle b = new Bundle();
            b.putString("type", "how2play");
            // commit only schedules the transaction on the main thread. The arguments set here in
            // the same call are therefore in place before the fragment is attached and reads them.
            frag.setArguments(b);
        }else if(type.equals("examBoard")){
            Zero2HeroFrag frag = new Zero2HeroFrag();
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            fragTransaction.replace(R.id.fragrament_container, frag);
            fragTransaction.commit();

            Bundle b = new Bundle();
            b.putString("type", "examBoard");
            frag.setArguments(b);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger icon to the drawer. syncState makes the icon
        // match whether the drawer is open when the activity starts.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // When the drawer is open, Back only closes it. Otherwise the default behaviour finishes
        // this activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zero2_hero, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true consumes the settings click, which otherwise does nothing here.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each of the first three items builds a fresh fragment with its own type string, for
        // example "register" for R.id.reg. The new fragment replaces the current one in the same
        // container.
        if (id == R.id.reg) {
            Zero2HeroFrag frag = new Zero2HeroFrag();
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            fragTransaction.replace(R.id.fragrament_container, frag);
            fragTransaction.commit();

            Bundle b = new Bundle();
            b.putString("type", "register");
            frag.setArguments(b);
        } else if (id == R.id.start_round) {
            Zero2HeroFrag frag = new Zero2HeroFrag();
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            fragTransaction.replace(R.id.fragrament_container, frag);
            fragTransaction.commit();

            Bundle b = new Bundle();
            b.putString("type", "launchRounds");
            frag.setArguments(b);
        } else if (id == R.id.how_2_play) {
            Zero2HeroFrag frag = new Zero2HeroFrag();
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            fragTransaction.replace(R.id.fragrament_container, frag);
            fragTransaction.commit();

            Bundle b = new Bundle();
            b.putString("type", "how2play");
            frag.setArguments(b);
        } else if (id == R.id.main_main) {
            // finish removes this activity, so Back from MainMenu will not return here. MainMenu
            // is sent "default" as its type.
            finish();
            Intent intent = new Intent(Zero2HeroActivity.this, MainMenu.class);
            intent.putExtra("type", "default");
            startActivity(intent);
        } else if (id == R.id.m_chat) {
            // Unlike the main menu item, these activities start on top of this one, so Back
            // returns to this screen.
            Intent intent = new Intent(Zero2HeroActivity.this, MChats.class);
            startActivity(intent);
        } else if (id == R.id.direct_message) {
            Intent intent = new Intent(Zero2HeroActivity.this, DirectMessage.class);
            startActivity(intent);
        } else if (id == R.id.friend_finder) {
            Intent intent = new Intent(Zero2HeroActivity.this, FriendFinder.class);
            // All three friend items open FriendFinder. They differ only in the request_type
            // extra: "finder", "profile" or "request".
            intent.putExtra("request_type", "finder");
            startActivity(intent);
        }else if (id == R.id.friend_profile) {
            Intent intent = new Intent(Zero2HeroActivity.this, FriendFinder.class);
            intent.putExtra("request_type", "profile");
            startActivity(intent);
        }else if (id == R.id.friend_request) {
            Intent intent = new Intent(Zero2HeroActivity.this, FriendFinder.class);
            intent.putExtra("request_type", "request");
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed after any item, including ones not matched above. Returning true
        // shows the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
