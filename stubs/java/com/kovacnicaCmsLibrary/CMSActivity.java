package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the CMS ad library's base activity (the library cannot be had here): it only
 * tells CMSMain which activity is current and has the ad callbacks that the app overrides.
 */
public class CMSActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMSMain.currentActivity = this;
    }

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void takeoverADhiddenForActionID(String actionID) {
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void nativeDidClick(String adID) {
    }

    public void cmsStarted() {
    }

    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    public void startInterstitialUnavaiableForActionID(String actionID) {
    }
}
