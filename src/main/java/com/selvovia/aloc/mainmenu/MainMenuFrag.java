/*
 * Fills a shared menu screen with one of four lists, or a single picture, according to the "type"
 * string in the fragment's arguments. onActivityCreated looks up the views through the activity,
 * stores type in a field and calls setSocial, setBoost, setAdvance or setReward. Each of these
 * sets the headers, installs a MyAdapter over a string-array resource and attaches a click
 * listener that starts an activity, opens a web page or shows a toast. MyAdapter.getView reads the
 * stored type again to pick the same string array and an icon per row, so type must be set before
 * any list is drawn.
 */
package com.selvovia.aloc.mainmenu;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;
import com.selvovia.aloc.zero2hero.student.PredictWin;
import com.selvovia.aloc.SoloMode.student.SoloActivity;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mchats.MChats;
import com.selvovia.aloc.talkzone.TalkZone;

import io.fabric.sdk.android.Fabric;

public class MainMenuFrag extends Fragment {
	/**
	 * These view references are filled in onActivityCreated and then shared by the four set
	 * methods, which change their visibility and text.
	 */
	ListView lvMyList;
	ImageView ivPhoto;
	TextView tvHeader1, tvHeader2, tvMesaage1;
	/**
	 * Set in onActivityCreated and read by MyAdapter.getView, where it decides which string array
	 * and which icons the rows use.
	 */
	String type;
	Resources res;

	/**
	 * Crash reporting is started for the hosting activity each time the view is created; the view
	 * is only inflated here, and filling it waits for onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Fabric.with(getActivity(), new Crashlytics());
		View view = inflater.inflate(R.layout.fragment_main_menu, container, false);	
		
		return view;	
	}
	/**
	 * Views are found through the activity rather than the inflated view; by this callback the
	 * fragment's view has been added to the activity's hierarchy, so these ids resolve there.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    //Retrieve Sending Bundle
	    Bundle senderBundle = getArguments();
	    //Get the Resources (Strings)
	    res = getResources();
	    // Views Referene 
	    lvMyList = (ListView) getActivity().findViewById(R.id.lvMyList);	
	    tvHeader1 = (TextView) getActivity().findViewById(R.id.tvHeader1);
	    tvHeader2 = (TextView) getActivity().findViewById(R.id.tvHeader2);
	    tvMesaage1 = (TextView) getActivity().findViewById(R.id.tvMesaage1);
	    ivPhoto = (ImageView) getActivity().findViewById(R.id.ivPhoto);
	    //Method to populate the Listview starts from here 
	    if (senderBundle != null){
	    	// When arguments are given they are expected to carry "type", because the chain below
	    	// calls equals on it directly; a value that matches none of the four names falls
	    	// through to the picture view.
	    	type = senderBundle.getString("type", null);
	    	if (type.equals("getSocial")){
	    		setSocial();
	    	} else if (type.equals("boost")){
	    		setBoost();
	    	} else if (type.equals("advance")){
	    		setAdvance();
	    	} else if (type.equals("reward")){
	    		setReward();
	    	} else {
	    		//Hide ListView and show Big Picture 
	    		ivPhoto.setVisibility(View.VISIBLE);
	    		lvMyList.setVisibility(View.GONE);  		
	    		//Set Big Picture
	    		tvHeader2.setText("ALOC Island");
	    		tvHeader2.setText(res.getString(R.string.mainmenu_fragment));
	    		ivPhoto.setImageResource(R.drawable.aloc_mama);	
	    	};
	    };
	}
		
/********************************************************************	    
* METHOD FOR get_social_intro
********************************************************************/   	
    private void setSocial() {
		//Get Social - Listview Item
		//Show Listview and Subtitles		
		ivPhoto.setVisibility(View.GONE);
		lvMyList.setVisibility(View.VISIBLE); 
		// The list below reads R.array.get_social, whose order must match both the icon switch in
		// MyAdapter.getView and the positions the click listener handles.
		tvHeader1.setText("Get Social");
		tvHeader2.setText(res.getString(R.string.get_social_intro));
		//MyAdapter generates item by extending ArrayAdapter
		//This MyAdapter class is nested inside another class (MainMenuFrag)
		MyAdapter listAdapter = new MyAdapter(getActivity().getApplicationContext(), 
		R.layout.row_content, R.id.tvMessage,getResources().getStringArray(R.array.get_social));
		lvMyList.setAdapter(listAdapter);
		//Set Listener For Listview
			lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Positions follow the get_social array: 0 to 3 start the in-app social screens, 4
				// shows a toast, 5 opens the first external page, and 6 or any higher position
				// reaches the final else and opens the second external page.
				public void onItemClick(AdapterView<?> adapter, View item, int position, long id) {
					if (position == 0){
						Intent i = new Intent(getActivity(), TalkZone.class);
						startActivity(i);
					}else if (position == 1){
						Intent i = new Intent(getActivity(), FriendFinder.class);
		                // FriendFinder receives the request_type extra "finder"; the other screens
		                // started here get no extras.
		                i.putExtra("request_type", "finder");
		                startActivity(i);
					}else if (position == 2){
						Intent i = new Intent(getActivity(), DirectMessage.class);
						startActivity(i);
					}else if (position == 3){
						Intent i = new Intent(getActivity(), MChats.class);
						startActivity(i);
					}else if (position == 4){
						Toast toast = Toast.makeText(getActivity(), "Sorry folks! To join login to exampleapp.example", Toast.LENGTH_LONG);
			    		toast.setGravity(Gravity.CENTER, 0, 0);
			    		toast.show();
					}else if (position == 5){
						String url = "https://facebook.com/exampleapp";
						// ACTION_VIEW with a web address hands the page to whichever app on the
						// device handles such links, usually a browser.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}else{
						String url = "https://twitter.com/exampleapp";
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				}//close onItemClick(
			});		
    };
/********************************************************************	    
* METHOD FOR boost
********************************************************************/
    private void setBoost() {
		//Hide Big Picture and show ListView 
		ivPhoto.setVisibility(View.GONE);
		lvMyList.setVisibility(View.VISIBLE);
		tvHeader1.setText("Boost Performance");
		tvHeader2.setText(res.getString(R.string.boost_intro));
		//Listview details	
		//MyAdapter generates item by extending ArrayAdapter
		MyAdapter listAdapter = new MyAdapter(getActivity().getApplicationContext(), R.layout.row_content, R.id.tvMessage,
				getResources().getStringArray(R.array.boost));
		lvMyList.setAdapter(listAdapter);
		//Set Listener For Listview
		lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Every boost row gives the same toast, so the listener ignores position and id.
			public void onItemClick(AdapterView<?> adapter, View item, int position,
					long id) {
				Toast toast = Toast.makeText(getActivity(), "You can access this feature only on our Web App(exampleapp.example).", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}//close onItemClick(
		});		
		
    };
/********************************************************************	    
* METHOD FOR ADVANCED
********************************************************************/
    private void setAdvance() {
		//Hide Big Picture and show ListView 
		ivPhoto.setVisibility(View.GONE);
		lvMyList.setVisibility(View.VISIBLE);
		// Besides the headers, this list also fills the extra message line with HTML text from a
		// string resource, rendered by Html.fromHtml.
		tvHeader1.setText("Advance User");
		tvHeader2.setText(res.getString(R.string.advance_intro));
		//Add additional Info
		tvMesaage1.setText(Html.fromHtml(res.getString(R.string.z2h_How_it_works)));
		//Assigning listview Adapter Method to receiving Views and set listener for each item
		MyAdapter listAdapter = new MyAdapter(getActivity().getApplicationContext(), R.layout.row_content, R.id.tvMessage,
				getResources().getStringArray(R.array.advance));
		lvMyList.setAdapter(listAdapter);
		//Set Listener For Listview
		lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View item, int position,
					long id) {
				// Only position 1 shows the toast. Position 0, and any position other than 1,
				// opens PredictWin.
				if (position == 1){
					Toast toast = Toast.makeText(getActivity(), "Aw! Available on exampleapp.example Coming soon on android", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else{
					Intent i = new Intent(getActivity(), PredictWin.class);
					startActivity(i);
				};
			}//close onItemClick(
		});	
    };
 /********************************************************************	    
* METHOD FOR Reward
********************************************************************/   
    private void setReward() {
    	//Hide Big Picture and show ListView 
		ivPhoto.setVisibility(View.GONE);
		lvMyList.setVisibility(View.VISIBLE);
		// Here the extra message line is made visible explicitly before its HTML text is set.
		tvMesaage1.setVisibility(View.VISIBLE);
		// Both headers come from string resources here, while the other lists use a fixed label
		// for the first header.
		tvHeader1.setText(res.getString(R.string.reward_corner));
		tvHeader2.setText(res.getString(R.string.reward_intro));
		tvMesaage1.setText(Html.fromHtml(res.getString(R.string.reward_note)));
		//Assigning listview Adapter Method to receiving Views and set listener for each item
		MyAdapter listAdapter = new MyAdapter(getActivity().getApplicationContext(), R.layout.row_content, R.id.tvMessage,
				getResources().getStringArray(R.array.reward_array));
		lvMyList.setAdapter(listAdapter);
		//Set Listener For Listview
		lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View item, int position,
					long id) {
				// Row 0 opens solo mode; row 1, row 2 and any later row show toasts whose texts
				// differ only in their first word.
				if (position == 0){
					Intent i = new Intent(getActivity(), SoloActivity.class);
					startActivity(i);
				}else if (position == 1){
					Toast toast = Toast.makeText(getActivity(), "Aw! Available on exampleapp.example Coming soon on android", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					Toast toast = Toast.makeText(getActivity(), "Oops! Available on exampleapp.example Coming soon on android", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				};
			}//close onItemClick(
		});	

    };  
/********************************************************************	    
* ADAPTER CLASS TO GENERATE LISTVIEW ITEM!
********************************************************************/ 
	    public class MyAdapter extends ArrayAdapter<String> {
	    	//Pass the row layout and items on to ArrayAdapter   
			public MyAdapter(Context context, int resource,
					int textViewResourceId, String[] string) {
				// ArrayAdapter keeps this array only for getCount. getView re-reads the string
				// resource chosen by type.
				super(context, resource, textViewResourceId, string);
			}

			/**
			 * A new row is inflated on every call and convertView is not used, so each row is
			 * built from scratch. The text comes from the string array that matches type, not from
			 * the array passed to the constructor, so both must be the same resource for pos to
			 * stay in range. For example, with type "boost" and pos 2 the row shows the third
			 * boost string, parsed as HTML, with the time_paused icon.
			 */
			public View getView(int pos, View convertView, ViewGroup parent) {
	            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View row = inflater.inflate(R.layout.row_content, parent, false);         
	            ImageView img = (ImageView) row.findViewById(R.id.ivPhoto);
	            TextView tvMessage = (TextView) row.findViewById(R.id.tvMessage);
	    //GetSocial
	            if (type.equals("getSocial")){
	            	String[] words=getResources().getStringArray(R.array.get_social);
	            	tvMessage.setText(Html.fromHtml(words[pos]));
	            	switch (pos) {
	                    case 0:
	                    	img.setImageResource(R.drawable.talkzone);
	                        break;
	                    case 1:
	                        img.setImageResource(R.drawable.friendfinder);
	                        break;
	                    case 2:
	                        img.setImageResource(R.drawable.directmessage);
	                        break;
	                    case 3:
	                        img.setImageResource(R.drawable.mchat);
	                        break;
	                    case 4:
	                        img.setImageResource(R.drawable.evangelist);
	                        break;
	                    case 5:
	                        img.setImageResource(R.drawable.ic_action_facebook);
	                        break;
	                    case 6:
	                        img.setImageResource(R.drawable.ic_action_twitter);
	                        break;
	                    default:
	                        break;
	            	};
	            } else if (type.equals("boost")){
	            	String[] words=getResources().getStringArray(R.array.boost);
	            	tvMessage.setText(Html.fromHtml(words[pos]));
	            	// Boost defines icons only for rows 0 to 2; a longer boost array would show
	            	// its later rows with the default image from row_content.
	            	switch (pos) {
	                    case 0:
	                    	img.setImageResource(R.drawable.fifty_fifty);
	                        break;
	                    case 1:
	                        img.setImageResource(R.drawable.question_changer);
	                        break;
	                    case 2:
	                        img.setImageResource(R.drawable.time_paused);
	                        break;
	                    default:
	                        break;
	            	};
	            	//ADVANCE
	            } else if (type.equals("advance")){
	            	String[] words=getResources().getStringArray(R.array.advance);
	            	tvMessage.setText(Html.fromHtml(words[pos]));
	            	switch (pos) {
	                    case 0:
	                    	img.setImageResource(R.drawable.predict);
	                        break;
	                    case 1:
	                        img.setImageResource(R.drawable.zero2hero);
	                        break;
	                    default:
	                        break;
	            	};
	            } else if (type.equals("reward")){
	            	String[] words=getResources().getStringArray(R.array.reward_array);
	            	tvMessage.setText(Html.fromHtml(words[pos]));
	            	switch (pos) {
	                    case 0:
	                    	img.setImageResource(R.drawable.solomode);
	                        break;
	                    case 1:
	                        img.setImageResource(R.drawable.predict);
	                        break;
	                    case 2:
	                        img.setImageResource(R.drawable.zero2hero);
	                        break;
	                    default:
	                        break;
	            	};
	            };
	                     
	            return row;
	        }
		}// inner class "MyAdapter" Ends Here	    
	    
	    /**
	     * Renders rows with row_content2 and takes their text from R.array.zero_2_hero whatever
	     * type holds, while the row count still comes from the array given to the constructor, so
	     * that array must not be longer than zero_2_hero. The string array is reloaded from
	     * resources on every call.
	     */
	    public class MyAdapter2 extends ArrayAdapter<String> {
	    	//Pass the row layout and items on to ArrayAdapter   
			public MyAdapter2(Context context, int resource,
					int textViewResourceId, String[] string) {
				super(context, resource, textViewResourceId, string);
			}

			public View getView(int pos, View convertView, ViewGroup parent) {
	            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View row = inflater.inflate(R.layout.row_content2, parent, false);         
	            ImageView img = (ImageView) row.findViewById(R.id.ivPhoto);
	            TextView tvMessage = (TextView) row.findViewById(R.id.tvMessage);
	    		String[] things=getResources().getStringArray(R.array.zero_2_hero);
	    		tvMessage.setText(Html.fromHtml(things[pos]));
	        	// Rows 0 and 2 share the valley_hope icon and row 1 uses waterloo; other rows keep
	        	// the layout's default image.
	        	switch (pos) {
	                    case 0:
	                    	img.setImageResource(R.drawable.valley_hope);
	                        break;
	                    case 1:
	                    	img.setImageResource(R.drawable.waterloo);
	                        break;
	                    case 2:
	                    	img.setImageResource(R.drawable.valley_hope);
	                        break;
	                    default:
	                        break;
	            };    
	            return row;
	        }
		}// inner class "MyAdapter2" Ends Here
  
}
