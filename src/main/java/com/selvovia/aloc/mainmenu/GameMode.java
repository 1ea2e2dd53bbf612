/*
 * Presents three swipeable game-mode pages under tabs and starts the matching activity when a
 * page's button is pressed. onCreate plugs a SectionsPagerAdapter into the ViewPager and links the
 * TabLayout to it, so tab titles come from getPageTitle and page content from PlaceholderFragment.
 * The adapter gives each fragment a 1-based section number in its arguments, and onCreateView
 * picks the texts, image and button action from that number. The second page's button reads the
 * static bragStatus, which onResume reloads from shared preferences, so the unlock check uses the
 * value stored when the activity last came to the foreground.
 */
package com.selvovia.aloc.mainmenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.SoloMode.student.SoloActivity;
import com.selvovia.aloc.bragrite.student.BragActivity;

import io.fabric.sdk.android.Fabric;

public class GameMode extends AppCompatActivity {

    /**
     * Created once in onCreate; it supplies the pages and, through setupWithViewPager, the tab
     * labels as well.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Static so the static PlaceholderFragment's click listener can read it without an activity
     * reference. It is reloaded in onResume, so a status earned meanwhile counts, and is null
     * when "bragStatus" was never stored in "MyPrefs".
     */
    static String bragStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_game_mode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_action_achievement);
        setSupportActionBar(toolbar);

        // The support fragment manager is used because the pages are support-library fragments;
        // FragmentPagerAdapter keeps each page it creates in that manager and calls getItem only
        // for a page it does not yet hold.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // setupWithViewPager builds the tabs from the pager's adapter, titled by getPageTitle, and
        // keeps tab selection and swiping in step.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

    }

    @Override
    protected void onResume() {
        super.onResume();
        //Accessing SharedPreferences to Get user status
        bragStatus = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("bragStatus", null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_game_mode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled with no further action; every other item
            // goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * getCount fixes the page count at 3, so getItem and getPageTitle are only asked for positions
     * 0 to 2.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The position is shifted by one so section numbers run from 1 to 3: position 0 becomes
         * section 1 (Solo) and position 2 becomes section 3 (Challenge).
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as the sections; a position outside 0 to 2 would leave
            // the title null, which the count of 3 keeps from happening.
            String title = null;
            switch (position) {
                case 0:
                    title = "SOLO";
                    break;
                case 1:
                    title = "BRAG";
                    break;
                case 2:
                    title = "CHALLENGE";
                    break;
            }
            return title;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The empty public constructor lets the framework recreate the fragment after a
         * configuration change or process restore; the section number survives because it lives in
         * the arguments Bundle, not in a field.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view to its container
            // itself.
            View rootView = inflater.inflate(R.layout.fragment_game_mode, container, false);
            TextView tvPlayType = (TextView) rootView.findViewById(R.id.tvPlayType);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            TextView tvSlogan = (TextView) rootView.findViewById(R.id.tvSlogan);
            TextView tvHint = (TextView) rootView.findViewById(R.id.tvHint);
            final TextView bragLock = (TextView) rootView.findViewById(R.id.braglock);
            Button btnEnter = (Button)rootView.findViewById(R.id.btnEnter);
            ImageView imageView = (ImageView)rootView.findViewById(R.id.imageView);

            // All three pages share one layout and only fill it differently; the section number
            // read here was set by newInstance and is 1, 2 or 3.
            if (getArguments().getInt(ARG_SECTION_NUMBER) == 1) {
                tvPlayType.setText("(Single Player Mode)");
                textView.setText("Solo Realm");
                tvSlogan.setText("Solo Exploration");
                tvHint.setText("[Strengthen your Knowledge]");
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.solomode));

                btnEnter.setText("Enter Realm");
                btnEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), SoloActivity.class);
                        startActivity(i);
                    }
                });

            }
            else if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
                tvPlayType.setText("(Multiple Player Mode)");
                textView.setText("Attain Explorer Status to Unlock");
                tvSlogan.setText("Brag with Friends");
                tvHint.setText("[Play Games with Friends]");
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bragmode));

                btnEnter.setText("Enter Arena");
                btnEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The status is checked when the button is clicked, not when the view is
                        // built, because the pager may keep this page's view alive while the user
                        // goes off to earn the status, and onResume refreshes the static before
                        // the page is used again. A missing key (null) and an empty string both
                        // keep the arena locked.
                        if (bragStatus == null || bragStatus.isEmpty()) {
                            Toast toast = Toast.makeText(getActivity(), "Attain Explore status in Solo realm to unlock", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        else {
                            Intent i = new Intent(getActivity(), BragActivity.class);
                            startActivity(i);
                        }
                    }

                });

            }
            else if (getArguments().getInt(ARG_SECTION_NUMBER) == 3) {
                tvPlayType.setText("(Acquire Wood Class to unlock)");
                textView.setText("Unlock Challenge Mode");
                tvSlogan.setText("Doom Republic");
                tvHint.setText("[Test Social-academic Skills]");
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.challengemode));
                btnEnter.setText("Enter Republic");
            }
            return rootView;
        }
    }
}
