/*
 * Shows a five-entry menu list built from a string-array resource and sends each tapped row to
 * another screen or page. onCreate fills the list through MyAdapter, which builds each row with an
 * icon chosen by position. The click listener maps the same positions to destinations, so the
 * array order, the icon switch and the click branches must stay aligned. The main-menu and
 * solo-table choices close this screen before starting the next one.
 */
package com.selvovia.aloc.mystuff;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.selvovia.aloc.SoloMode.student.SoloTable;
import com.selvovia.aloc.mainmenu.MainMenu;

import io.fabric.sdk.android.Fabric;

public class MyStuff extends AppCompatActivity {
    ImageView ivPhoto;
    ListView lvMyList;
    TextView tvHeader1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_my_stuff);
        lvMyList = (ListView)findViewById(R.id.lvMyList);
        tvHeader1 = (TextView)findViewById(R.id.tvHeader1);
        ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
        tvHeader1.setText(getString(R.string.my_stuff_caption));
        // The adapter gets the option strings, but getView reads the same resource array again by
        // position, so the text shown always comes from the resource.
        MyAdapter adapter = new MyAdapter(getApplicationContext(),R.layout.row_content,R.id.tvMessage,
                getResources().getStringArray(R.array.my_stuff_options));
        lvMyList.setAdapter(adapter);
        lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Positions follow the order of my_stuff_options: 0 opens the profile form, 1 the
                // photo upload, 2 the main menu with a "reward" type extra, 3 a web page, and any
                // other position the solo table.
                if(position ==0){
                    Intent intent = new Intent(MyStuff.this,ProfileCat.class);
                    startActivity(intent);
                }else if (position==1) {

                    Intent intent = new Intent(MyStuff.this, UploadProfilePhoto.class);
                    startActivity(intent);

                }else if (position==2) {

                    // finish() only schedules this activity to close, so the startActivity call
                    // below still runs and MyStuff is dropped from the back stack; Back from the
                    // main menu will not return here.
                    finish();
                    Intent intent = new Intent(MyStuff.this, MainMenu.class);
                    intent.putExtra("type", "reward");
                    startActivity(intent);

                }else if (position==3) {
                    String mWebsite = "http://www.app-site.example/blog";
                    // ACTION_VIEW with an http Uri hands the page to a browser chosen by the
                    // system, and this screen stays open underneath it.
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setData(Uri.parse(mWebsite));
                    startActivity(mIntent);
                }else {

                    finish();
                    Intent intent = new Intent(MyStuff.this, SoloTable.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Non-static inner class, so getView can call the activity's getSystemService and
     * getResources.
     */
    public class MyAdapter extends ArrayAdapter<String>
    {
        public MyAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call without reusing convertView, so each row's icon
            // and text come only from its own position.
            View row = inflater.inflate(R.layout.row_content,parent,false);
            ImageView iv1 = (ImageView)row.findViewById(R.id.ivPhoto);
            TextView itemTitle = (TextView)row.findViewById(R.id.tvMessage);
            String[] itemContents = getResources().getStringArray(R.array.my_stuff_options);
            // Html.fromHtml lets array entries carry simple markup; the position indexes the array
            // directly, so it must fall inside it.
            itemTitle.setText(Html.fromHtml(itemContents[position]));
            // Icons are keyed to the same positions as the click handler; a position above 4 keeps
            // whatever image the row layout sets.
            switch (position) {
                case 0:iv1.setImageResource(R.drawable.my_profile);
                    break;
                case 1:iv1.setImageResource(R.drawable.ic_action_emo_cool);
                    break;
                case 2:iv1.setImageResource(R.drawable.gift);
                    break;
                case 3:iv1.setImageResource(R.drawable.blog_gist);
                    break;
                case 4:iv1.setImageResource(R.drawable.outlaw_copi_copi);
                    break;
            }

            return  row;
        }
    }

}
