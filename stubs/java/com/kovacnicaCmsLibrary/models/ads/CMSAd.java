package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the CMS ad library's native ad (the library cannot be had here). The stand-in
 * library never hands one out.
 */
public class CMSAd {

    public String iconLink() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public void registerViewForInteraction(Activity activity, View container, List<View> views) {
    }

    public View mustIncludeView(Activity activity) {
        return null;
    }

    public String getAdID() {
        return null;
    }
}
