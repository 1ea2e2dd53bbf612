/*
 * Shows one of two sections of the story screen, either the story layout or the task layout,
 * chosen from the fragment's arguments once the activity's views exist.
 */
package com.selvovia.aloc.mainmenu;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.selvovia.aloc.R;

import io.fabric.sdk.android.Fabric;

public class GameStoryFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Fabric.with(getActivity(), new Crashlytics());
		View view = inflater.inflate(R.layout.fragment_game_story, container, false);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    //Linear Layout
	    LinearLayout layoutGameStory = (LinearLayout) getActivity().findViewById(R.id.layoutGameStory);
		LinearLayout layoutTask = (LinearLayout) getActivity().findViewById(R.id.layoutTask);
		Bundle senderBundle = getArguments();
		//Retrieve strings from string.xml
		Resources res = getResources();
		// With no arguments the story shows and the task hides; with arguments, only a "type" of
		// "task" swaps them, and any other type leaves both as the layout file set them.
		if (senderBundle != null){
			String type = senderBundle.getString("type", null);
			if ("task".equals(type)) {
				layoutGameStory.setVisibility(View.GONE);
				layoutTask.setVisibility(View.VISIBLE);	
			}
		} else  {
			layoutGameStory.setVisibility(View.VISIBLE);
			layoutTask.setVisibility(View.GONE);
		};
        
	}	

}
