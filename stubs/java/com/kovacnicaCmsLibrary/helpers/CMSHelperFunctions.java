package com.kovacnicaCmsLibrary.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the CMS ad library's helpers (the library cannot be had here); both checks ask the
 * device.
 */
public class CMSHelperFunctions {

    /**
     * True when the app was installed by the Google Play store.
     */
    public static boolean checkFromGooglePlay(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.android.vending".equals(installer);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
