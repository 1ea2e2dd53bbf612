/*
 * Shows a how-to-play screen whose headers and clickable list change with the "type" argument:
 * "brag" builds the brag list, and any other value builds the solo list. onCreateView only
 * inflates the layout. onActivityCreated then finds the list and headers in the activity's view
 * tree and calls setBrag or setSolo. Both fill the list through MyAdapter, which reads the shared
 * type field again to pick the string array and an icon for each row. A row click either swaps a
 * brag fragment into the activity's fragrament_container or starts another activity for solo rows.
 */
package com.selvovia.aloc.SoloMode.student;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.bragrite.BragResultFrag;
import com.selvovia.aloc.bragrite.exam.TagUserFrag;
import com.selvovia.aloc.bragrite.exam.UsersTaggedFrag;
import com.selvovia.aloc.bragrite.exam.YouWereTagFrag;
import com.selvovia.aloc.bragrite.student.BragStatusFrag;
import com.selvovia.aloc.mainmenu.MainMenu;

import io.fabric.sdk.android.Fabric;

public class HowToPlay extends Fragment{

    ListView lvMyList;
    TextView tvHeader1, tvHeader2;
    /**
     * Cached in onActivityCreated and read by setBrag and setSolo, so those two must run after it.
     */
    Resources res;
    /**
     * Set only from the arguments, and compared with "brag" and "solo" by MyAdapter.getView for
     * every row, so it must hold a value before the list draws.
     */
    String type;


    /**
     * Empty public constructor that the framework uses to re-create the fragment; data comes in
     * through setArguments instead.
     */
    public HowToPlay(){};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Starts Crashlytics crash reporting through Fabric, with the host activity as context,
        // each time the view is created.
        Fabric.with(getActivity(), new Crashlytics());

        // attachToRoot is false because the container adds the view itself; the child views are
        // looked up later, in onActivityCreated.
        final View rootView = inflater.inflate(
                R.layout.fragment_how_to_play, container, false);



        return rootView;
    }


    /**
     * Runs after the fragment's view has joined the activity's hierarchy, which is why the lookups
     * below can go through getActivity().findViewById instead of the root view.
     */
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        //get what is passed in
        Bundle bundle = getArguments();

        res = getResources();

        //declare controls
        lvMyList = (ListView)getActivity().findViewById(R.id.lvMyList);
        tvHeader1 = (TextView)getActivity().findViewById(R.id.tvHeader1);
        tvHeader2 = (TextView)getActivity().findViewById(R.id.tvHeader2);

        // Without arguments nothing is set up: the list gets no adapter and no click handler. With
        // arguments, a non-null "type" is expected, since equals is called on it directly.
        if (bundle != null){
            type = bundle.getString("type", null);

            // Only the exact string "brag" picks the brag screen; "solo" and any other value fall
            // through to setSolo.
            if (type.equals("brag")){
                //re-create screen for brag
                setBrag();
            }
            else {
                setSolo();
            }


        }
    }


    private void setBrag(){
        lvMyList.setVisibility(View.VISIBLE);
        tvHeader1.setText(res.getString(R.string.how_2_play));
        // The first header is shared with the solo screen; the second carries the brag intro.
        tvHeader2.setText(res.getString(R.string.brag_into));

        //use a list adapter
        MyAdapter adapter = new MyAdapter(getActivity().getApplicationContext(), R.layout.row_content, R.id.tvMessage, getResources().getStringArray(R.array.how_2_brag_array));
        // The adapter is built over how_2_brag_array, so the row count equals that array's length
        // and each click position below indexes it.
        lvMyList.setAdapter(adapter);
        lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position picks the target: 0 TagUserFrag, 1 UsersTaggedFrag, 2 nothing, 3
                // BragResultFrag, 4 BragStatusFrag, and 5 or later YouWereTagFrag. Each target
                // replaces whatever sits in fragrament_container, and no transaction is added to
                // the back stack.
                if (position == 0){
                    TagUserFrag tagUserFrag = new TagUserFrag();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragrament_container, tagUserFrag);
                    fragmentTransaction.commit();
                }
                else {
                    if (position == 1){
                        UsersTaggedFrag usersTaggedFrag = new UsersTaggedFrag();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.fragrament_container, usersTaggedFrag);
                        fragmentTransaction.commit();
                    }
                    //item 2 opens nothing
                    else if (position != 2){
                        if (position == 3){
                            BragResultFrag bragResultFrag = new BragResultFrag();
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.fragrament_container, bragResultFrag);
                            fragmentTransaction.commit();
                        }
                        else {
                            if(position == 4){
                                BragStatusFrag bragStatusFrag = new BragStatusFrag();
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.fragrament_container, bragStatusFrag);
                                fragmentTransaction.commit();
                            }
                            else {
                                // Reached only for position 5 or higher.
                                YouWereTagFrag youWereTagFrag = new YouWereTagFrag();
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.fragrament_container, youWereTagFrag);
                                fragmentTransaction.commit();
                            }
                        }
                    }
                }


            }
        });
    }

    private void setSolo(){
        lvMyList.setVisibility(View.VISIBLE);
        tvHeader1.setText(res.getString(R.string.how_2_play));
        // The second header carries the solo intro instead of the brag one.
        tvHeader2.setText(res.getString(R.string.solo_intro));

        //use a list adapter
        MyAdapter adapter = new MyAdapter(getActivity().getApplicationContext(), R.layout.row_content, R.id.tvMessage, getResources().getStringArray(R.array.how_2_solo_array));
        // Built over how_2_solo_array; the click positions below index that array.
        lvMyList.setAdapter(adapter);
        lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows 0, 1 and 2 all start SoloStarter, rows 3 and 4 do nothing, and row 5 or
                // later opens MainMenu. startActivity is called without finish, so this screen
                // stays beneath the new one.
                if (position == 0){
                    Intent intent = new Intent(getActivity(), SoloStarter.class);
                    startActivity(intent);
                }
                else{
                    if (position == 1){
                        Intent intent = new Intent(getActivity(), SoloStarter.class);
                        startActivity(intent);
                    }
                    else{
                        if (position == 2){
                            Intent intent = new Intent(getActivity(), SoloStarter.class);
                            startActivity(intent);
                        }
                        else{
                            //items 3 and 4 open nothing
                            if (position != 3 && position != 4){
                                // Covers position 5 and above; MainMenu receives "reward" as its
                                // "type" extra.
                                Intent intent = new Intent(getActivity(), MainMenu.class);
                                intent.putExtra("type", "reward");
                                startActivity(intent);
                            }
                        }
                    }
                }


            }
        });

    }

    /**
     * ArrayAdapter whose rows show HTML-formatted text next to an icon chosen by position. As an
     * inner class it reads the fragment's type field and getActivity.
     */
    public class MyAdapter extends ArrayAdapter<String> {

        public MyAdapter(Context context, int resource, int textViewResourceId, String[] strings) {
            super(context, resource, textViewResourceId, strings);
        }

        /**
         * Inflates a fresh row_content view for each call and fills it from the resource array
         * that matches type, not from getItem.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_content, parent,false);


            final ImageView iv = (ImageView)view.findViewById(R.id.ivPhoto);

            TextView tv = (TextView)view.findViewById(R.id.tvMessage);

            // Only "brag" or "solo" fill the row; any other type returns the row just as the
            // layout inflates it.
            if (type.equals("brag")){
                String[] items = getResources().getStringArray(R.array.how_2_brag_array);

                // Html.fromHtml lets array entries carry markup. The position stays in range
                // because this is the same array the adapter was built over.
                tv.setText(Html.fromHtml(items[position]));

                // Row 2 and any row after 5 keep whatever image the layout gives ivPhoto.
                switch(position) {
                    case 0:
                        iv.setImageResource(R.drawable.ic_action_emo_cool);
                        break;
                    case 1:
                        iv.setImageResource(R.drawable.ic_action_ball);
                        break;
                    case 2:
                        break;
                    case 3:
                        iv.setImageResource(R.drawable.ic_action_line_chart);
                        break;
                    case 4:
                        iv.setImageResource(R.drawable.ic_action_wizard);
                        break;
                    case 5:
                        iv.setImageResource(R.drawable.ic_action_pin);
                        break;
                }
            }
            else{

                if (type.equals("solo")){

                    String[] items = getResources().getStringArray(R.array.how_2_solo_array);

                    // Same lookup as the brag branch, but over the solo array.
                    tv.setText(Html.fromHtml(items[position]));

                    // Solo icons cover rows 0 to 6; a row at 7 or beyond keeps the layout's image.
                    switch(position) {
                        case 0:
                            iv.setImageResource(R.drawable.ic_action_emo_cool);
                            break;
                        case 1:
                            iv.setImageResource(R.drawable.ic_action_rain);
                            break;
                        case 2:
                            iv.setImageResource(R.drawable.outlaw_kaju);
                            break;
                        case 3:
                            iv.setImageResource(R.drawable.ic_action_line_chart);
                            break;
                        case 4:
                            iv.setImageResource(R.drawable.ic_action_wizard);
                            break;
                        case 5:
                            iv.setImageResource(R.drawable.gift);
                            break;
                        case 6:
                            iv.setImageResource(R.drawable.bragmode);
                            break;
                    }
                }
            }

            return view;
        }
    }


}
