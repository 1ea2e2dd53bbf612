package com.selvovia.aloc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static helpers shared by the screens.
 */
public class helperFunctions {

    /**
     * True when the device reports a connected network.
     */
    public static boolean isNetworkStatusAvialable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Upper-cases only the first character, e.g. "english" becomes "English". An empty string is
     * returned unchanged.
     */
    public static String upperCaseFirstWord(String word) {
        if (!word.equals("")) {
            return word.substring(0, 1).toUpperCase() + word.substring(1);
        }
        return word;
    }

    /**
     * The two lines SplashCeleb shows under the celebrity's name.
     */
    public static String[] processSplashScreen(String sex, String location, String points) {
        String pronoun = "M".equals(sex) ? "He" : "She";
        String object = "M".equals(sex) ? "him" : "her";
        return new String[]{
                pronoun + " has earned " + points + " points in the Solo realm",
                "The pride of " + location + ". Can you beat " + object + "?"
        };
    }
}
