/*
 * Counts app activity creations in shared preferences and uses that count to decide whether the
 * start interstitial may fire. onActivityCreate must run first, because it sets the static prefs
 * that checkForFireStartInterstitial reads.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class FireInterstitalOnStartHelper {

    private static SharedPreferences prefs;
    private static FireInterstitalOnStartHelper shareInstance = new FireInterstitalOnStartHelper();

    public static FireInterstitalOnStartHelper getInstance() {
        return shareInstance;
    }

    /**
     * True when the flag equals "yes" in any letter case; otherwise true only once the stored
     * counter has reached 2.
     */
    public boolean checkForFireStartInterstitial(Context activityContext, String showStartInterstitialOnFirstLunch) {
        return showStartInterstitialOnFirstLunch.equalsIgnoreCase("yes") || (prefs.getInt(activityContext.getPackageName() + "_onCreateCounter", 0) > 1);
    }

    public void onActivityCreate(Context activityContext, SharedPreferences prefsObj) {
        if (prefsObj == null) {
            prefs = activityContext.getSharedPreferences(activityContext.getPackageName(), Context.MODE_PRIVATE);
        } else {
            prefs = prefsObj;
        }
        // The counter goes 0, 1, 2 and then stays at 2, because it is written only while it is at
        // most 1.
        if (!(prefs.getInt(activityContext.getPackageName() + "_onCreateCounter", 0) > 1)) {
            prefs.edit().putInt(activityContext.getPackageName() + "_onCreateCounter", (prefs.getInt(activityContext.getPackageName() + "_onCreateCounter", 0) + 1)).apply();
        }
    }
}
