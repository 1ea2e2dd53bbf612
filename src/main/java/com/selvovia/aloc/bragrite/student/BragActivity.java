/*
 * Hosts the brag screens in one container, with a navigation drawer that switches between them or
 * leaves for other activities. onCreate picks the first fragment from the launch extras, fills the
 * drawer header from the MyPrefs preferences and initializes the shared ImageLoader. It then wires
 * the drawer toggle and looks up the counter views of five menu items, which initializeCountDrawer
 * fills from NavDrawerNotify. onNavigationItemSelected replaces the container's fragment for brag
 * items; for general items it finishes this activity before starting the target. Every selection
 * closes the drawer.
 */
package com.selvovia.aloc.bragrite.student;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvovia.aloc.R;
import com.selvovia.aloc.SoloMode.student.HowToPlay;
import com.selvovia.aloc.bragrite.BragResultFrag;
import com.selvovia.aloc.bragrite.exam.TagUserFrag;
import com.selvovia.aloc.bragrite.exam.UsersTaggedFrag;
import com.selvovia.aloc.bragrite.exam.YouWereTagFrag;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mainmenu.MainMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BragActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Action views of drawer menu items that display unread counts; onCreate assigns them and
     * initializeCountDrawer reads them, so that method must run after they are set.
     */
    TextView directMessage, friendRequest, mchat, tvYouWereTag, tvUnseenResult;
    Toolbar toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brag);

        //Brag Classes
        BragClassesFrag fragment;
        FragmentTransaction fragmentTransaction;
        // The extras choose the first screen: Tagged is checked before BragResult, and missing
        // extras or both flags false give BragClassesFrag. Example: Tagged=true with
        // BragResult=true opens YouWereTagFrag.
        Bundle extras = getIntent().getExtras();

        if(extras != null){
            boolean isTagged = extras.getBoolean("Tagged",false);

            if (isTagged) {
                YouWereTagFrag youWereTagFrag = new YouWereTagFrag();
                fragmentTransaction = getFragmentManager().beginTransaction();
                // replace puts the fragment into fragrament_container; commit only schedules the
                // transaction, so the fragment is attached after onCreate has finished.
                fragmentTransaction.replace(R.id.fragrament_container, youWereTagFrag);
                fragmentTransaction.commit();
            }
            else {
                boolean bragResult = extras.getBoolean("BragResult",false);
                if (bragResult) {
                    BragResultFrag bragResultFrag;
                    bragResultFrag = new BragResultFrag();
                    FragmentTransaction bragResultFragmentTransaction;
                    bragResultFragmentTransaction = getFragmentManager().beginTransaction();
                    bragResultFragmentTransaction.replace(R.id.fragrament_container, bragResultFrag);
                    bragResultFragmentTransaction.commit();
                } else {

                    fragment = new BragClassesFrag();
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragrament_container, fragment);
                    fragmentTransaction.commit();
                }

            }

        }
        else {
            // Without any extras the default screen is the same as in the inner else branch.
            fragment = new BragClassesFrag();
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragrament_container, fragment);
            fragmentTransaction.commit();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // MyPrefs supplies the header's username, bragStatus and photo path; a missing key yields
        // null.
        SharedPreferences prefs= getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);

        //setting details for navHeader
        NavigationView view = (NavigationView) findViewById(R.id.nav_view);
        // inflateHeaderView adds a new header view on each call, so it must run only once per
        // activity creation.
        View headerView = view.inflateHeaderView(R.layout.nav_header_brag);
        TextView tvUsername = (TextView)headerView.findViewById(R.id.tvUsername);
        tvUsername.setText(prefs.getString("username", null));

        TextView tvStatus = (TextView)headerView.findViewById(R.id.tvStatus);
        tvStatus.setText("Class: " + prefs.getString("bragStatus", null));

        //setting image cache
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The memory and disk caching set here become the defaults for every displayImage call,
        // including the rows of YouWereTagFrag's list.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // init must come before any displayImage call: the header photo just below, and the list
        // rows of a fragment scheduled above, which is attached only later.
        ImageLoader.getInstance().init(config);

        ImageView ivPhoto = (ImageView) headerView.findViewById(R.id.ivPhoto);
        // The stored photo value is a path appended to base_url, the same scheme the tag list rows
        // use.
        String photo = getString(R.string.base_url) + prefs.getString("photo",null);

        //retrieving image with imageloader
        ImageLoader.getInstance().displayImage(photo, ivPhoto);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's navigation button to the drawer; syncState matches its
        // icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // view and navigationView refer to the same nav_view; this line registers the activity for
        // item clicks.
        navigationView.setNavigationItemSelectedListener(this);

        //assigning counters
        directMessage = (TextView)MenuItemCompat.getActionView(
                navigationView.getMenu().findItem(R.id.direct_message));
        // Like directMessage, each cast assumes the menu item's action view is a TextView.
        friendRequest = (TextView)MenuItemCompat.getActionView(
                navigationView.getMenu().findItem(R.id.friend_request));
        mchat = (TextView)MenuItemCompat.getActionView(
                navigationView.getMenu().findItem(R.id.m_chat));
        tvYouWereTag = (TextView)MenuItemCompat.getActionView(
                navigationView.getMenu().findItem(R.id.u_were_tag));
        tvUnseenResult = (TextView)MenuItemCompat.getActionView(
                navigationView.getMenu().findItem(R.id.brag_results));

        // Must follow the lookups above, since it sets the style and text of all five counters.
        initializeCountDrawer();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.brag, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        UsersTaggedFrag fragment;
        FragmentTransaction fragmentTransaction;

        // Brag items swap the fragment in place and keep this activity; general items finish it
        // and start another activity.
        int id = item.getItemId();

        if (id == R.id.start) {
            // The start item shows UsersTaggedFrag.
            fragment = new UsersTaggedFrag();
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragrament_container, fragment);
            fragmentTransaction.commit();

        } else if (id == R.id.brag_table) {
            BragTableFrag bragTableFrag;
            bragTableFrag = new BragTableFrag();
            FragmentTransaction bragTableFragmentTransaction;
            bragTableFragmentTransaction = getFragmentManager().beginTransaction();
            bragTableFragmentTransaction.replace(R.id.fragrament_container, bragTableFrag);
            bragTableFragmentTransaction.commit();

        } else if (id == R.id.tag_user) {
            TagUserFrag tagUserFrag;
            tagUserFrag = new TagUserFrag();
            FragmentTransaction tagUserFragmentTransaction;
            tagUserFragmentTransaction = getFragmentManager().beginTransaction();
            tagUserFragmentTransaction.replace(R.id.fragrament_container, tagUserFrag);
            tagUserFragmentTransaction.commit();

        } else if (id == R.id.u_were_tag) {
            YouWereTagFrag youWereTagFrag;
            youWereTagFrag = new YouWereTagFrag();
            FragmentTransaction youWereTagFragmentTransaction;
            youWereTagFragmentTransaction = getFragmentManager().beginTransaction();
            youWereTagFragmentTransaction.replace(R.id.fragrament_container, youWereTagFrag);
            youWereTagFragmentTransaction.commit();

        } else if (id == R.id.brag_status) {
            BragStatusFrag bragStatusFrag;
            bragStatusFrag = new BragStatusFrag();
            FragmentTransaction bragStatusFragmentTransaction;
            bragStatusFragmentTransaction = getFragmentManager().beginTransaction();
            bragStatusFragmentTransaction.replace(R.id.fragrament_container, bragStatusFrag);
            bragStatusFragmentTransaction.commit();

        } else if (id == R.id.brag_results) {
            BragResultFrag bragResultFrag;
            bragResultFrag = new BragResultFrag();
            FragmentTransaction bragResultFragmentTransaction;
            bragResultFragmentTransaction = getFragmentManager().beginTransaction();
            bragResultFragmentTransaction.replace(R.id.fragrament_container, bragResultFrag);
            bragResultFragmentTransaction.commit();

        } else if (id == R.id.how_2_play) {
            HowToPlay howToPlay;
            howToPlay = new HowToPlay();
            FragmentTransaction howToPlayFragment;
            howToPlayFragment = getFragmentManager().beginTransaction();
            howToPlayFragment.replace(R.id.fragrament_container, howToPlay);
            howToPlayFragment.commit();

            Bundle bundle = new Bundle();
            bundle.putString("type", "brag");
            // The arguments still reach the fragment, because commit only schedules the
            // transaction and they are set before the fragment is attached.
            howToPlay.setArguments(bundle);

        }
        //general navigation drawer
        else if (id == R.id.main_main) {
            // finish comes before starting the target, so this activity leaves the back stack and
            // Back from the target does not return here; the branches below follow the same
            // pattern.
            finish();
            Intent intent = new Intent(BragActivity.this, MainMenu.class);
            intent.putExtra("type", "default");
            startActivity(intent);

        } else if (id == R.id.direct_message) {
            finish();
            Intent directMessageIntent = new Intent(BragActivity.this, DirectMessage.class);
            startActivity(directMessageIntent);

        } else if (id == R.id.friend_finder) {
            finish();
            Intent friendFinderIntent = new Intent(BragActivity.this, FriendFinder.class);
            // FriendFinder serves three drawer items, told apart by request_type: finder, profile
            // or request.
            friendFinderIntent.putExtra("request_type", "finder");
            startActivity(friendFinderIntent);

        } else if (id == R.id.friend_profile) {
            finish();
            Intent friendProfileIntent = new Intent(BragActivity.this, FriendFinder.class);
            friendProfileIntent.putExtra("request_type", "profile");
            startActivity(friendProfileIntent);

        } else if (id == R.id.friend_request) {
            finish();
            Intent friendRequestIntent = new Intent(BragActivity.this, FriendFinder.class);
            friendRequestIntent.putExtra("request_type", "request");
            startActivity(friendRequestIntent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closed for every item, including ids matched by no branch; returning true marks the item
        // as handled, so the drawer shows it as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //method to initialize values stored in sharedpreference of various counters
    private void initializeCountDrawer() {
        // Each counter comes from NavDrawerNotify and defaults to 0 when its key is absent.
        SharedPreferences prefs = getSharedPreferences(
                "NavDrawerNotify", Context.MODE_PRIVATE);
        int countDM = prefs.getInt("countDM",0);
        int postReactivated = prefs.getInt("postReactivated", 0);
        int countFriendRequest = prefs.getInt("countFriendRequest",0);
        int countUnseenResult = prefs.getInt("countUnseenResult",0);
        int countYouWereTag = prefs.getInt("countYouWereTag",0);

            // The style is applied whatever the count is; only the text depends on it.
            directMessage.setGravity(Gravity.CENTER_VERTICAL);
            directMessage.setTypeface(null, Typeface.BOLD);
            directMessage.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

            // A nonzero count is shown with a plus suffix, so 3 becomes 3+; a zero count leaves
            // the view's existing text unchanged.
            if(countDM != 0){
                directMessage.setText(countDM + "+");
            }
            //Message
            mchat.setGravity(Gravity.CENTER_VERTICAL);
            mchat.setTypeface(null, Typeface.BOLD);
            mchat.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

            // postReactivated drives the mchat counter.
            if(postReactivated != 0){
                mchat.setText(postReactivated + "+");
            }
            //Friend Request
            friendRequest.setGravity(Gravity.CENTER_VERTICAL);
            friendRequest.setTypeface(null, Typeface.BOLD);
            friendRequest.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

            if(countFriendRequest != 0){
                friendRequest.setText(countFriendRequest + "+");
            }
            //You Were Tag
            tvYouWereTag.setGravity(Gravity.CENTER_VERTICAL);
            tvYouWereTag.setTypeface(null, Typeface.BOLD);
            tvYouWereTag.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        // countYouWereTag feeds the u_were_tag item, which opens YouWereTagFrag.
        if(countYouWereTag != 0){
            tvYouWereTag.setText(countYouWereTag + "+");
        }
            //Brag Results
            tvUnseenResult.setGravity(Gravity.CENTER_VERTICAL);
            tvUnseenResult.setTypeface(null, Typeface.BOLD);
            tvUnseenResult.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        // countUnseenResult feeds the brag_results item.
        if(countUnseenResult != 0){
            tvUnseenResult.setText(countUnseenResult + "+");
        }
    }
}
