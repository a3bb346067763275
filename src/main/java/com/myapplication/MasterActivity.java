/*
 * Sets up a base activity for the ringtone screens on top of CMSActivity. onCreate runs these
 * steps in order: it starts the interstitial helper, then load() parses the settings, checks them,
 * sets up the shared ImageLoader and matches each configured ringtone against the mp3 files in
 * assets/songs. It then computes the static scale factor and arms a one-shot hook, onFirstInit,
 * that subclasses can override; it runs on the first window focus change. Banner callbacks from
 * the CMS library place the banner into the layout's adView container.
 */
package com.myapplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.FireInterstitalOnStartHelper;
import com.myapplication.helpers.PreferencesManager;
import com.myapplication.models.Category;
import com.myapplication.parsers.SettingsParser;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;

public class MasterActivity extends CMSActivity{

    /**
     * Banner container looked up again from the current layout each time a banner becomes
     * available; it is null if the layout has no R.id.adView.
     */
    RelativeLayout adView;
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };
    /**
     * Static, so every activity and view reads the value set by the most recently created
     * MasterActivity.
     */
    public static float scale;
    /**
     * Set to true at the end of onCreate and cleared after onFirstInit runs, so the hook fires
     * once per activity instance.
     */
    boolean firstInit;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FireInterstitalOnStartHelper.getInstance().onActivityCreate(getApplicationContext(), PreferencesManager.getInstance(getApplicationContext()).getPref());
        load();
        setScale();
        firstInit = true;
    }

    /**
     * Any exception from parsing or from the configuration checks is only printed, and loading
     * goes on; an IOException from listing assets skips the whole song check.
     */
    private void load(){
        SettingsParser settingsParser = new SettingsParser(this);
        try {
            settingsParser.loadSettings();

            // Configuration dialogs are shown only when CMSHelperFunctions.checkFromGooglePlay
            // returns false.
            if(!CMSHelperFunctions.checkFromGooglePlay(this)) {
                if (Constants.haveAssetsCategories) {
                    // Asset categories together with a non-empty topImg or categoryName count as a
                    // conflicting configuration.
                    if (!Constants.topImg.equals("") || !Constants.categoryName.equals("")) {
                        new AlertDialog.Builder(this)
                                .setMessage("Lose konfigurisan xml, ne mogu da postoje i kategorije i da je definisan topImg i categoryName")
                                .setNeutralButton("OK", dialogClickListener).show();
                    }
                }

                if (Constants.haveAssetsCategories) {
                    // Asset categories are also rejected unless multiCategory is set.
                    if (!Constants.multiCategory) {
                        new AlertDialog.Builder(this)
                                .setMessage("Lose konfigurisan xml, Ako nije multicategory ne moze da ima categorije, vec topImg i categoryName")
                                .setNeutralButton("OK", dialogClickListener).show();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even if the settings failed, so that later displayImage calls such as GridAdapter's
        // find an initialised ImageLoader.
        initImageLoader();

        AssetManager asset = getAssets();

        try {
            String[] allSongs = asset.list("songs");

                String missingSongErrors = "";
                String uncheckedSongErrors = "";
                // For each ringtone of each category, it scans the asset file names for an exact
                // match and marks the ringtone checked when it finds one.
                for (int i = 0; i < Constants.getInstance().categories.size(); i++) {
                    Category category = Constants.getInstance().categories.get(i);
                    for (int j = 0; j < category.ringtones.size(); j++) {
                        boolean foundSong = false;
                        for (int k = 0; k < allSongs.length; k++) {
                            // Matching is exact and case-sensitive: a nameInAsset of "bell" only
                            // matches a file named "bell.mp3".
                            if (allSongs[k].equals(category.ringtones.get(j).nameInAsset + ".mp3")) {
                                foundSong = true;
                                category.ringtones.get(j).checked = true;
                                break;
                            }
                        }
                        if (!foundSong) {
                            // Each missing name is prefixed with ", ", so for two missing names
                            // the text reads ", a, b".
                            missingSongErrors += ", " + category.ringtones.get(j).nameInAsset;
                        }
                    }
                }

                if(!missingSongErrors.equals("")) {
                    if(!CMSHelperFunctions.checkFromGooglePlay(this)) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                        builder1.setMessage("U settings.xml-u nema imena pesama koje su dodate u songs folder: " + missingSongErrors)
                                .setNeutralButton("OK", dialogClickListener).show();
                    }
                }


                // This second pass collects every ringtone whose checked flag is still false.
                for (int i = 0; i < Constants.getInstance().categories.size(); i++) {
                    Category category = Constants.getInstance().categories.get(i);
                    for (int j = 0; j < category.ringtones.size(); j++) {
                        if(!category.ringtones.get(j).checked){
                            uncheckedSongErrors += ", " + category.ringtones.get(j).nameInAsset;
                        }
                    }
                }

                if(!uncheckedSongErrors.equals("")) {
                    if(!CMSHelperFunctions.checkFromGooglePlay(this)) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                        builder1.setMessage("U Pesme koje ste naveli u settings se ne nalaze u songs folderu: " + uncheckedSongErrors)
                                .setNeutralButton("OK", dialogClickListener).show();
                    }
                }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the process-wide ImageLoader singleton, which is shared across the app, so any later
     * image display depends on this having run.
     */
    public void initImageLoader() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                getApplicationContext());
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below the UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO loads the most recently requested image first, which suits fast-scrolling grids.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hook for subclasses that need the window laid out; it fires on the first focus change,
        // whether focus is gained or lost.
        if(firstInit){
            onFirstInit();
            firstInit = false;
        }
    }

    protected void onFirstInit(){}

    @Override
    public void bannerAvaiableForActionID(String actionID) {

        // The banner is always requested for the cms_banner string id, whatever actionID was
        // passed in.
        ViewGroup bannerView =  CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
        adView = (RelativeLayout) findViewById(R.id.adView);

        // Old children are cleared first, so repeated callbacks leave only one banner in the
        // container.
        if(bannerView != null && adView != null){
            adView.removeAllViews();
            adView.addView(bannerView);
            adView.requestFocus();
        }

        super.bannerAvaiableForActionID(actionID);
    }

    /**
     * Derives scale from the display density and the screen diagonal. Example: 1080x1920 at 480
     * dpi gives about 2203 px / 480, or about 4.6 inches, so scale stays at density 3.0. A
     * 1600x2560 screen at 320 dpi gives about 9.4 inches, so density 2.0 is doubled to 4.0.
     * Diagonals from 6 up to 9 inches multiply the density by 1.5.
     */
    private void setScale(){

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // screen diagonal in inches
        double diagonalInches = Math.sqrt(widthPixels*widthPixels + heightPixels*heightPixels)/metrics.densityDpi ;

        scale = getResources().getDisplayMetrics().density;

        // enlarge the scale on bigger screens
        if (diagonalInches>9) {
            scale = scale* 2;

        }else if(diagonalInches >=6){
            scale = (float) (scale* 1.5);

        }
    }
}
