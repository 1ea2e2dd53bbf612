/*
 * Shows the user's current brag class: it reads bragStatus from MyPrefs, capitalizes it and
 * inserts it into a formatted string resource rendered as HTML.
 */
package com.selvovia.aloc.bragrite.student;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvovia.aloc.R;

public class BragClassesFrag extends Fragment{
    public BragClassesFrag() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_brag_classes, container, false);

        SharedPreferences prefs = getActivity().getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);

        TextView tvCurrentClass = (TextView)view.findViewById(R.id.tvCurrentClass);

        Resources res = getResources();
        // The resource is a format string that takes the class name; Html.fromHtml then renders
        // any markup it contains.
        String currentClass = String.format(res.getString(R.string.brag_current_class),
                upperCaseFirstWord(prefs.getString("bragStatus", null)));
        tvCurrentClass.setText(Html.fromHtml(currentClass));

        return view;
    }

    /**
     * Capitalizes only the first character, so junior becomes Junior; a zero-length value is
     * returned unchanged, since substring(0, 1) needs one character.
     */
    private String upperCaseFirstWord(String value) {
        if(!value.equals("")){
            return value.substring(0, 1).toUpperCase() + value.substring(1);
        }
        return value;
    }
}
