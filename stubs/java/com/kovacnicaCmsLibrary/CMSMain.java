package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

/**
 * Stand-in for the CMS ad library (it cannot be had here): every ad request is answered with
 * "no ad". When the loading overlay starts it answers the current activity, on the main thread,
 * that no start interstitial is available.
 */
public class CMSMain {

    static CMSActivity currentActivity;

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        return null;
    }

    public static CMSAd getNativeAdForActionID(Context context, String actionID) {
        return null;
    }

    public static void nativeAdUsed(Context context, String adID) {
    }

    public static boolean shouldRemoveNativeAd() {
        return false;
    }

    public static boolean showInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean showStartInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static void loadingStarted() {
        final CMSActivity activity = currentActivity;
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.startInterstitialUnavaiableForActionID(null);
                }
            });
        }
    }

    public static void loadingHidden() {
    }
}
