/*
 * Hosts the solo-mode screens: a toolbar, a navigation drawer and a fragment container that opens
 * with SoloActivityFrag. onCreate fills the drawer header from the "MyPrefs" preferences, loads
 * the profile photo through the Universal Image Loader singleton, and puts unread counts from
 * "NavDrawerNotify" beside three drawer items. A drawer selection either starts another activity
 * (often finishing this one first), swaps HowToPlay into the container, or opens an invite dialog
 * with WhatsApp and SMS share buttons. Back closes an open drawer before it leaves the activity.
 */
package com.selvovia.aloc.SoloMode.student;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mainmenu.MainMenu;
import com.selvovia.aloc.mchats.MChats;
import com.selvovia.aloc.zero2hero.student.PredictWin;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

public class SoloActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    //for drawer item
    TextView directMessage;
    /**
     * Like directMessage, these are the action views of drawer items, filled with counts by
     * initializeCountDrawer.
     */
    TextView friendRequest;
    TextView mchat;

    NavigationView navigationView = null;
    Toolbar toolbar = null;//declare the toolbar

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts Crashlytics crash reporting through Fabric for this activity.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_solo);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Makes the toolbar act as the action bar, so the items from onCreateOptionsMenu appear on
        // it and the drawer toggle below can attach to it.
        setSupportActionBar(toolbar);

        // The header reads username, status and photo from this file; getString returns the null
        // default when a key was never stored.
        SharedPreferences settings = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Inflates the header at runtime and returns it, so the header's views are found on
        // headerLayout and not on the activity.
        View headerLayout =  navigationView.inflateHeaderView(R.layout.nav_header_solo); //inflate navigation drawer header
        TextView tv = (TextView)headerLayout.findViewById(R.id.tvUsername);
        tv.setText(settings.getString("username", null));

        tv = (TextView)headerLayout.findViewById(R.id.tvStatus);
        // The stored status is shown after a "Title: " prefix.
        tv.setText("Title: " + settings.getString("status", null));

        //get photo
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        // Builds a configuration whose default display options cache images both in memory and on
        // disk.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Sets up the shared ImageLoader instance, which must happen before displayImage is called
        // on it.
        ImageLoader.getInstance().init(config);


        ImageView ivPhoto = (ImageView)headerLayout.findViewById(R.id.ivPhoto);
        // The stored photo value is appended directly to the base_url string, so the two must join
        // into a full address with no separator added here.
        String photoURL = getString(R.string.base_url) + settings.getString("photo", null);
        // Loads the image into the header view asynchronously, using the caching set above.
        ImageLoader.getInstance().displayImage(photoURL, ivPhoto);




        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button; syncState then sets the
        // icon to match whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView2 = (NavigationView) findViewById(R.id.nav_view);
        // Sends drawer clicks to onNavigationItemSelected below.
        navigationView2.setNavigationItemSelectedListener(this);

        //for drawer item
        directMessage = (TextView) MenuItemCompat.getActionView(navigationView2.getMenu().
                findItem(R.id.direct_message));
        // Each item's action view is cast to TextView, so the menu must give these items a
        // TextView action view. initializeCountDrawer uses all three, so it has to run after these
        // lookups.
        friendRequest = (TextView) MenuItemCompat.getActionView(navigationView2.getMenu().
                findItem(R.id.friend_request));
        mchat = (TextView) MenuItemCompat.getActionView(navigationView2.getMenu().
                findItem(R.id.m_chat));

        //for drawer item
        initializeCountDrawer();

        //display the first fragment
        SoloActivityFrag soloActivityFrag = new SoloActivityFrag();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragrament_container, soloActivityFrag);
        // Only on a fresh start: a re-created activity keeps the fragment it restored.
        if (savedInstanceState == null) fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and keeps the activity; only when the drawer is closed
        // does it go to the default back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.solo, menu);
        // Returning true makes the inflated solo menu show.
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
            // The settings item is consumed with no action; any other item goes to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each matched id either starts an activity or changes this screen. Afterward the drawer
        // is always closed and true returned, even for an id that no branch matches.
        if (id == R.id.main_menu) {
            // Calling finish before the start removes this activity from the back stack, so Back
            // from MainMenu does not return here. MainMenu receives "default" as its type extra.
            finish();
            Intent intent = new Intent(SoloActivity.this, MainMenu.class);
            intent.putExtra("type", "default");
            startActivity(intent);
        }
        else{
            //go to general mchat
            if(id == R.id.m_chat){
                // Also finishes this activity before opening MChats.
                finish();
                Intent intent = new Intent(SoloActivity.this, MChats.class);
                startActivity(intent);
            }
            else {
                if (id == R.id.start) {
                    // Start and top_10 open their screens without finish, so Back returns to this
                    // activity.
                    Intent intent = new Intent(SoloActivity.this, SoloStarter.class);
                    startActivity(intent);
                } else {
                    if (id == R.id.top_10) {
                        Intent intent = new Intent(SoloActivity.this, SoloTable.class);
                        startActivity(intent);
                    } else {
                        if (id == R.id.friend_finder) {
                            // FriendFinder serves three drawer items; the request_type extra
                            // ("finder", "profile" or "request") tells it which one was picked.
                            finish();
                            Intent intent = new Intent(SoloActivity.this, FriendFinder.class); //start the friend finder
                            intent.putExtra("request_type", "finder");
                            startActivity(intent);
                        } else {
                            //user selects friend's profile
                            if (id == R.id.friend_profile) {
                                finish();
                                Intent intent = new Intent(SoloActivity.this, FriendFinder.class);
                                intent.putExtra("request_type", "profile");
                                startActivity(intent);
                            } else {
                                //friend request
                                if (id == R.id.friend_request) {
                                    finish();
                                    Intent intent = new Intent(SoloActivity.this, FriendFinder.class);
                                    intent.putExtra("request_type", "request");
                                    startActivity(intent);
                                } else {
                                    //msg user
                                    if (id == R.id.direct_message) {
                                        // Finishes this activity before opening DirectMessage.
                                        finish();
                                        Intent intent = new Intent(SoloActivity.this, DirectMessage.class);
                                        startActivity(intent);
                                    } else {
                                        //rules + instruction
                                        if (id == R.id.how_2_play) {
                                            //create an instance of the fragment
                                            HowToPlay howToPlay = new HowToPlay();
                                            // HowToPlay replaces the current fragment inside this
                                            // activity instead of starting a new screen.
                                            FragmentManager fragmentManager = getFragmentManager();
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.replace(R.id.fragrament_container, howToPlay);
                                            fragmentTransaction.commit();

                                            // The "solo" type makes HowToPlay build the solo
                                            // headers and list in onActivityCreated and gives its
                                            // adapter the solo icons.
                                            Bundle extras = new Bundle();
                                            extras.putString("type", "solo");
                                            howToPlay.setArguments(extras);
                                        } else {
                                            if (id == R.id.tell_a_friend) {

                                                //popup
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(SoloActivity.this);

                                                // Passing a layout id lets the dialog inflate
                                                // custom_dialog_share itself.
                                                dialog.setView(R.layout.custom_dialog_share);
                                                String header = "Invite your Friends";
                                                dialog.setTitle(header);

                                                //create and show dialog
                                                final AlertDialog dialogShow = dialog.create();
                                                // The dialog's content, including the custom layout,
                                                // is in place once it is shown, so the findViewById
                                                // calls below come after show().
                                                dialogShow.show();

                                                TextView tvMessage = (TextView) dialogShow.findViewById(R.id.tvMessage);
                                                // The message goes through Html.fromHtml so it can
                                                // carry markup.
                                                tvMessage.setText(Html.fromHtml("Get them to join the fun"));


                                                Button dialogBtnWhatsApp = (Button) dialogShow.findViewById(R.id.btnWhatsApp);
                                                dialogBtnWhatsApp.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        //close the dialog
                                                        dialogShow.dismiss();


                                                        // setPackage limits the share to WhatsApp. If no
                                                        // activity there can take it, startActivity throws
                                                        // and the catch shows a centred toast instead.
                                                        try {
                                                            //this is enough if there is only one mime type
                                                            Intent sendIntent = new Intent();
                                                            sendIntent.setAction(Intent.ACTION_SEND);
                                                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Checkout ALOC.NG app to Experience JAMB, WAEC and NECO in a gaming environment. Visit www.aloc.ng today.");
                                                            sendIntent.setType("text/plain");
                                                            sendIntent.setPackage("com.whatsapp");
                                                            startActivity(sendIntent);
                                                        } catch (Exception e) {
                                                            Toast toast = Toast.makeText(SoloActivity.this, "Whoops! Try again later", Toast.LENGTH_LONG);
                                                            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                                                            toast.show();
                                                        }
                                                    }
                                                });

                                                Button dialogBtnText = (Button) dialogShow.findViewById(R.id.btnText);
                                                dialogBtnText.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        //close the dialog
                                                        dialogShow.dismiss();

                                                        try {
                                                            // ACTION_VIEW on an "sms:" URI with no number opens
                                                            // a messaging app; the sms_body extra fills in the
                                                            // invite text.
                                                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                                            Uri data = Uri.parse("sms:");
                                                            sendIntent.putExtra("sms_body", "Checkout ALOC.NG app to Experience JAMB, WAEC and NECO in a gaming environment. Visit www.aloc.ng today.");
                                                            sendIntent.setData(data);
                                                            startActivity(sendIntent);

                                                        } catch (Exception e) {
                                                            // Same centred toast as the WhatsApp button when no
                                                            // app can handle the intent.
                                                            Toast toast = Toast.makeText(SoloActivity.this, "Whoops! Try again later", Toast.LENGTH_LONG);
                                                            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                                                            toast.show();
                                                        }

                                                    }
                                                });
                                            } else {
                                                if (id == R.id.predict_winners) {
                                                    // Finishes this activity before opening PredictWin,
                                                    // like most drawer targets.
                                                    finish();
                                                    Intent intent = new Intent(SoloActivity.this, PredictWin.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Returning true marks the item as handled and shows it as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    //for drawer item
    private void initializeCountDrawer(){

        //declare shared preference
        SharedPreferences dataPreferences = getSharedPreferences("NavDrawerNotify",
                Activity.MODE_PRIVATE);

        //declare controllers
        int countDM = dataPreferences.getInt("countDM", 0);
        // All three counts are read from "NavDrawerNotify" with 0 as the default, so a missing key
        // counts as nothing new.
        int postReactivated = dataPreferences.getInt("postReactivated", 0);
        int countFriendRequest = dataPreferences.getInt("countFriendRequest", 0);


        //direct message drawer item
        directMessage.setGravity(Gravity.CENTER_VERTICAL);
        // Each counter is made bold, coloured colorPrimaryDark and centred vertically whether or
        // not it gets any text.
        directMessage.setTypeface(null, Typeface.BOLD);
        directMessage.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        // A zero count leaves the view's text as it is; any other count is shown with a plus sign,
        // so 3 becomes "3+".
        if(countDM != 0) {
            directMessage.setText(String.valueOf(countDM) + "+");
        }

        //mchat drawer item
        mchat.setGravity(Gravity.CENTER_VERTICAL);
        mchat.setTypeface(null, Typeface.BOLD);
        mchat.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        if(postReactivated != 0) {
            // postReactivated is the count shown beside the m_chat item.
            mchat.setText(String.valueOf(postReactivated) + "+");
        }

        //friend request drawer item
        friendRequest.setGravity(Gravity.CENTER_VERTICAL);
        friendRequest.setTypeface(null, Typeface.BOLD);
        friendRequest.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        // Friend requests follow the same zero and "+" rule.
        if(countFriendRequest != 0) {
            friendRequest.setText(String.valueOf(countFriendRequest) + "+");
        }

    }
}
