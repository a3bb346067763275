/*
 * Hosts the ringtone browser. Once the parent activity's first-init hook fires, it downloads data
 * for the configured category names. It then shows either a two-column category grid or, when
 * there is only one category, the ringtone list straight away. Picking a grid cell stores the
 * category in the shared Constants state, builds the list with native ad rows mixed in, and slides
 * the list over the grid. Back slides it out again, sometimes after a CMS interstitial. CMS ad
 * callbacks swap native rows in and out of mData, and permission or settings results resume
 * whatever play, download or set-ringtone action the list adapter left pending.
 */
package com.myapplication;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kpn.KPNMain;
import com.myapplication.adapters.GridAdapter;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.LoadingManager;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.SaveAsHelper;
import com.myapplication.helpers.download.GetCategoriesTask;
import com.myapplication.models.Ringtone;

import java.util.ArrayList;

/**
 * Receives grid clicks through GridAdapter.ItemClick and CMS ad events through overrides of the
 * parent activity.
 */
public class MainActivity extends MasterActivity implements GridAdapter.ItemClick {
    private RecyclerView gridLayout;
    private RecyclerView listLayout;
    private RelativeLayout secondScreenContainer;
    private RelativeLayout adView;
    /**
     * Only created when there is more than one category; stays null otherwise.
     */
    GridAdapter gridAdapter;
    /**
     * Rebuilt on every setListView call. Many callbacks below null-check it because no list may
     * have been shown yet.
     */
    MyListAdapter listAdapter;
    private ProgressBar progressBar;
    private RelativeLayout header;
    TextView privacyPolicyTextView;
    private RelativeLayout root;

    // second screen - header
    private ImageView back;

    // lista native pozicija na kojima treba nativeAd da bude
    ArrayList<Integer> nativePositions = new ArrayList<>();
    /**
     * The rows of the list: Ringtone objects plus MyListAdapter.NativeAdItem or EmptyItem
     * placeholders at the indexes held in nativePositions.
     */
    ArrayList<Object> mData = new ArrayList<Object>();
    long createTime = -1;
    /**
     * Holds the header bitmap from the last setHeader call, whose bottom-left pixel coloured the
     * list background.
     */
    Bitmap bmpForBackground;

    /**
     * Must run before init(), because init() uses the back view when wiring the back button.
     */
    private void findViews() {
        root = (RelativeLayout) findViewById(R.id.root);
        adView = (RelativeLayout) findViewById(R.id.adView);
        gridLayout = (RecyclerView) findViewById(R.id.gridLayout);
        secondScreenContainer = (RelativeLayout) findViewById(R.id.secondScreenContainer);
        header = (RelativeLayout) findViewById(R.id.header);
        back = (ImageView) findViewById(R.id.back);
        listLayout = (RecyclerView) findViewById(R.id.listLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init() depends on the views found here, so the two calls must stay in this order.
        findViews();
        init();

        // Registers a device id with the ad SDK, so ad requests from that device are served as
        // test ads.
        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");

        privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicyTextView);
        // Adds the underline flag to the existing paint flags instead of replacing them.
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A non-empty configured text replaces the layout's default privacy text. A null or empty
        // value keeps the default.
        String textToPreview = Constants.getInstance().getValue("privacyPolicyText");
        if (textToPreview != null && textToPreview.length() > 0) {
            privacyPolicyTextView.setText(textToPreview);
        }

        /**
         *      Privacy Policy Text Color
         *      */
        int privacyColor = Color.WHITE;

        // A missing value turns into "#null" and an invalid hex string makes parseColor throw; in
        // both cases the exception is swallowed and white is kept.
        try {
            privacyColor = Color.parseColor("#" + Constants.getInstance().getValue("privacyPolicyTextColor"));
        } catch (Exception e) {

        }

        privacyPolicyTextView.setTextColor(privacyColor);


        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks do nothing when no URL is configured. Failures to start the viewer, such
                // as no app handling the URI, are swallowed.
                String url = Constants.getInstance().getValue("privacyPolicyUrl");
                if (url != null && url.length() > 0) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception e) {

                    }
                }
            }
        });


    }


    private void init() {

        // In multi-category mode the per-category name and top image are cleared, because they
        // come from whichever category is picked later. The back button is wired only when there
        // is a grid to return to.
        if (Constants.multiCategory) {
            Constants.categoryName = "";
            Constants.topImg = "";
            if (Constants.getInstance().categories.size() > 1) {
                back.setImageResource(getResources().getIdentifier("back_btn", "drawable", getPackageName()));
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicController.getInstance(MainActivity.this).stop();
                        animate(false);
                    }
                });
            }
        } else {
            if (Constants.categoryName.equals("")) {
                // The dialog uses dialogClickListener, so pressing OK finishes the activity. It is
                // skipped whenever checkFromGooglePlay returns true.
                if (!CMSHelperFunctions.checkFromGooglePlay(this)) {
                    new AlertDialog.Builder(this).setMessage("Ako je multicategory na no, categoryName ne sme da bude prazno").setNeutralButton("OK", dialogClickListener).show();
                }
            }
        }

        // obrisi stare
        Constants.categoriesUrl = "";
        // Builds the category query by joining lowercase names with ';', keeping a trailing
        // separator. For example, "Piano" and "Violin" give "piano;violin;". Categories with a
        // null name are left out.
        for (int i = 0; i < Constants.getInstance().categories.size(); i++) {
            if (Constants.getInstance().categories.get(i).nameCategory != null) {
                Constants.categoriesUrl += Constants.getInstance().categories.get(i).nameCategory.toLowerCase() + ";";
            }
        }

        // Hands the loading screen the app-start action id; cmsStarted later reports to the same
        // manager.
        LoadingManager.getInstance().onCreate(this, getString(R.string.cms_app_start));

    }

    /**
     * Entry point for the data load, invoked by the parent activity rather than from onCreate.
     */
    @Override
    protected void onFirstInit() {
        downloadFromWeb();
    }

    private void downloadFromWeb() {
        // The listener must exist before the task is built, because the task receives the current
        // field value.
        setTaskListener();
        // The request URL is the base URL resource followed by the category string built in
        // init().
        Constants.URL = getString(R.string.url_custom_categories) + Constants.categoriesUrl;
        // Runs on the thread-pool executor so it is not queued behind other AsyncTasks on the
        // default serial executor.
        new GetCategoriesTask(getApplicationContext(), Constants.URL, taskListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }


    GetCategoriesTask.OnGetCategoriesTask taskListener;

    private void setTaskListener() {

        taskListener = new GetCategoriesTask.OnGetCategoriesTask() {
            // The Boolean result is ignored. The branch depends only on how many categories are in
            // Constants after the task finishes.
            public void onTaskCompleted(Boolean result) {
                switch (Constants.getInstance().categories.size()) {
                    // No categories: an error dialog whose OK button finishes the activity, unless
                    // checkFromGooglePlay returns true.
                    case 0: {
                        if (!CMSHelperFunctions.checkFromGooglePlay(MainActivity.this)) {
                            new AlertDialog.Builder(MainActivity.this).setMessage("Nemate ni jednu kategoriju u settings.xml").setNeutralButton("OK", dialogClickListener).show();
                        }
                    }
                    break;
                    // A single category skips the grid: category 0 is selected, the list shows at
                    // once, and isListDisplayed is set so back presses just stop music and exit.
                    case 1: {
                        gridLayout.setVisibility(View.INVISIBLE);
                        listLayout.setVisibility(View.VISIBLE);
                        Constants.SELECTED_CATEGORY_POSITION = 0;
                        secondScreenContainer.setVisibility(View.VISIBLE);
                        header.setBackgroundResource(getResources().getIdentifier("header", "drawable", getPackageName()));
                        setListView();
                        Constants.isListDisplayed = true;
                    }
                    break;
                    // With two or more categories the grid shows in two columns and the list stays
                    // hidden until itemClick slides it in.
                    default: {
                        gridLayout.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
                        gridAdapter = new GridAdapter(MainActivity.this);
                        gridAdapter.setItemClick(MainActivity.this);
                        gridLayout.setHasFixedSize(true);
                        gridLayout.setAdapter(gridAdapter);
                        back.setVisibility(View.VISIBLE);
                        listLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                // Hidden in every branch, including the empty case.
                progressBar.setVisibility(View.GONE);

            }
        };
    }

    // Ovo je samo ako ima vise od jedne kategorije
    @Override
    public void itemClick(int position) {
        // Stored in shared Constants state, which setListView, setHeader, setData and
        // calculateNumberOfElementsInList all read.
        Constants.SELECTED_CATEGORY_POSITION = position;
        // promeni huge sliku

        int bg = getResources().getIdentifier("category_" + (position + 1) + "_header", "drawable", getPackageName());
        if (bg == 0) {
            String categoryName = Constants.getInstance().categories.get(position).displayNameCategory;
            if (categoryName != null) {
                bg = getResources().getIdentifier("category_" + categoryName.toLowerCase() + "_header", "drawable", getPackageName());
            }
        }
        header.setBackgroundResource(bg);
        setListView();
        // An empty category does not slide in; setListView has already shown an error dialog for
        // that case.
        if (calculateNumberOfElementsInList() > 0) {
            animate(true);
        }
    }

    /**
     * Inserts a native ad slot at index 2 and then every 11 entries. For example, 25 ringtones
     * give nativePositions 2, 13 and 24, so mData holds 28 rows: 3 NativeAdItem rows and the 25
     * ringtones in order.
     */
    private void setData() {
        int nativeAdStep = 11;
        nativePositions.clear();
        mData.clear();
        int numOfRingtones = Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.size();
        // popuni sve pozicije
        for (int i = 0; i < numOfRingtones; i++) {
            // The bound counts the slots already added, so a slot lands at most one past the last
            // ringtone. With 1 ringtone, 2 <= 1 fails and no ad slot is added; with 2 ringtones,
            // the slot at index 2 becomes the last row.
            if (i % nativeAdStep == 0 && i + 2 <= numOfRingtones + nativePositions.size()) {
                nativePositions.add(i + 2);
            }
        }

        int indexOfRingone = 0;
        // Walks the final list length. Each slot that is not an ad position takes the next
        // ringtone, so ringtones keep their order.
        for (int i = 0; i < (numOfRingtones + nativePositions.size()); i++) {
            boolean contains = false;

            if (nativePositions.contains(i)) {
                contains = true;
            }
            // ako ne sadrzi nativePositon const.
            if (!contains) {
                mData.add(Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.get(indexOfRingone));
                indexOfRingone++;
            } else {
                mData.add(new MyListAdapter.NativeAdItem());
            }
        }
    }

    public void setListView() {
        // The list container gets the grid's size and is placed between the ad banner and the
        // privacy text.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gridLayout.getLayoutParams().width, gridLayout.getLayoutParams().height);
        params.addRule(RelativeLayout.BELOW, R.id.adView);
        params.addRule(RelativeLayout.ABOVE, R.id.privacyPolicyTextView);

        int numOfElements = calculateNumberOfElementsInList();
        if (numOfElements > 0) {
            // The adapter is created with the mData list before setData clears and refills it
            // here.
            listAdapter = new MyListAdapter(this, mData);
            setHeader();
            listLayout.setAdapter(listAdapter);
            listLayout.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            listLayout.setHasFixedSize(false);
            ((SimpleItemAnimator) listLayout.getItemAnimator()).setSupportsChangeAnimations(false);
            secondScreenContainer.setLayoutParams(params);
            secondScreenContainer.requestLayout();
            // Runs last, so mData matches the selected category once the container is laid out.
            setData();
        } else {
            // With no ringtones and no network, only a plain message is shown and the activity
            // stays open. With a network, the dialog's OK button finishes it, unless
            // checkFromGooglePlay returns true.
            if (!isNetworkConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setMessage(getString(R.string.no_network))
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else {
                if (!CMSHelperFunctions.checkFromGooglePlay(this)) {
                    new AlertDialog.Builder(MainActivity.this).setMessage("Nesto nije u redu, nije povukao ni jednu pesmu").setNeutralButton("OK", dialogClickListener).show();
                }
            }
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only checks that an active network exists, not whether it is connected.
        return cm.getActiveNetworkInfo() != null;
    }

    private void setHeader() {
        int resID = 0;
        // moze da nema ni jednu kategoriju ako se sa interneta povuku podaci od 0
        if (Constants.getInstance().categories.size() > 0) {
            if (Constants.multiCategory) {
                // With a single category the selection is forced to 0, matching the list-only path
                // in onTaskCompleted.
                if (Constants.getInstance().categories.size() == 1) {
                    Constants.SELECTED_CATEGORY_POSITION = 0;
                }
                // Uses the same position-then-name lookup as itemClick.
                resID = getResources().getIdentifier("category_" + (Constants.SELECTED_CATEGORY_POSITION + 1) + "_header", "drawable", getPackageName());
                if (resID == 0) {
                    String categoryName = Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).displayNameCategory;
                    if (categoryName != null) {
                        resID = getResources().getIdentifier("category_" + categoryName.toLowerCase() + "_header", "drawable", getPackageName());
                    }
                }
            } else {
                // Single-category mode always uses the plain "header" drawable.
                resID = getResources().getIdentifier("header", "drawable", getPackageName());
            }
        }

        if (resID > 0) {

            // The list background takes the colour of the header bitmap's bottom-left pixel, so
            // the list appears to continue the header.
            bmpForBackground = BitmapFactory.decodeResource(getResources(), resID);
            listLayout.setBackgroundColor(bmpForBackground.getPixel(0, bmpForBackground.getHeight() - 1));
            header.setBackgroundResource(resID);
        }
    }

    /**
     * Counts ringtones only, not the ad rows that setData inserts.
     */
    public int calculateNumberOfElementsInList() {
        return Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.size();
    }

    /**
     * Reused and cleared on every animate call.
     */
    ArrayList<ObjectAnimator> animators = new ArrayList<>();

    /**
     * With toLeft true, the list container slides in from the right while the grid slides out to
     * the left. With false, both reverse. The flag is also stored as isListDisplayed, which
     * onBackPressed reads.
     */
    public void animate(boolean toLeft) {
        Constants.isListDisplayed = toLeft;
        animators.clear();
        // This zero-duration set first places the container at its start point: one grid-width to
        // the right when sliding in, or at 0 when sliding out.
        ObjectAnimator initialContainerAnim = ObjectAnimator.ofFloat(secondScreenContainer, "X", toLeft ? gridLayout.getWidth() : 0F);
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(initialContainerAnim);
        animationSet.setDuration(0);
        animationSet.start();
        secondScreenContainer.setVisibility(View.VISIBLE);

        listLayout.setVisibility(View.VISIBLE);

        ObjectAnimator gridAnim = ObjectAnimator
                .ofFloat(gridLayout, "X", toLeft ? -gridLayout.getWidth() : 0F);
        animators.add(gridAnim);

        ObjectAnimator containerAnim = ObjectAnimator.ofFloat(secondScreenContainer, "X", !toLeft ? gridLayout.getWidth() : 0F);
        animators.add(containerAnim);

        // Both slides run together over 500 ms.
        ObjectAnimator[] objectAnimators = animators.toArray(new ObjectAnimator[animators.size()]);
        AnimatorSet slideAnimationSet = new AnimatorSet();
        slideAnimationSet.playTogether(objectAnimators);
        slideAnimationSet.setDuration(500);
        slideAnimationSet.start();
    }

    @Override
    public void onBackPressed() {
        // The list can only be left for the grid in multi-category mode with more than one
        // category; otherwise back leaves the app.
        if (Constants.isListDisplayed && Constants.multiCategory && Constants.getInstance().categories.size() > 1) {
            MusicController.getInstance(MainActivity.this).stop();
            // If an interstitial is shown, the slide back waits until takeoverADhiddenForActionID
            // reports the back-button ad closed.
            if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back_button))) {
                animate(false);
            }
        } else {
            if (Constants.isListDisplayed) {
                MusicController.getInstance(MainActivity.this).stop();
            }
            // Likewise, finishing waits for the exit interstitial's hidden callback when one is
            // shown.
            if (!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit))) {
                finish();
            }
        }
    }

    /**
     * Replaces native rows with EmptyItem instead of removing them, so ringtone indexes and
     * nativePositions stay valid. The size check skips slots beyond the current list.
     */
    private void removeNativeAds() {
        for (int i = 0; i < nativePositions.size(); i++) {
            if (mData.size() > nativePositions.get(i)) {
                mData.set(nativePositions.get(i), new MyListAdapter.EmptyItem());
            }
        }
        if (listAdapter != null) {
            try {
                listAdapter.notifyDataSetChanged();
            } catch (Exception exc) {
            }
        }
    }

    @Override
    public void nativeAvaiableForActionID(String actionId) {

        // Runs only for the native action id, and only when "nativeCategory" is exactly "YES"
        // (case-sensitive).
        if (actionId.equalsIgnoreCase(getString(R.string.cms_native))) {
            if (Constants.getInstance().getValue("nativeCategory") == null || !Constants.getInstance().getValue("nativeCategory").equals("YES")) {
                return;
            }
            // When every slot already holds a NativeAdItem nothing changes. Otherwise, after 250
            // ms, all slots are set back to NativeAdItem and the list is refreshed; this undoes
            // removeNativeAds.
            if (!nativeAdAdded()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        for (int i = 0; i < nativePositions.size(); i++) {
                            if (mData.size() > nativePositions.get(i)) {
                                mData.set(nativePositions.get(i), new MyListAdapter.NativeAdItem());
                            }
                        }
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }, 250);
            }
        }
    }

    private boolean nativeAdAdded() {
        int numberOfNativeAd = 0;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i) instanceof MyListAdapter.NativeAdItem) {
                numberOfNativeAd++;
            }
        }
        // With no ad positions this returns true, since both counts are 0, so the restore above is
        // skipped.
        return numberOfNativeAd == nativePositions.size();
    }

    @Override
    public void takeoverADhiddenForActionID(String actionId) {
        super.takeoverADhiddenForActionID(actionId);
        // Called when an interstitial closes. It completes the exit or back navigation that
        // onBackPressed deferred while the ad was showing.
        if (actionId.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
            finish();
        } else if (actionId.equalsIgnoreCase(getString(R.string.cms_back_button))) {
            animate(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read and the request code is not checked. Every request in this
        // class asks for WRITE_EXTERNAL_STORAGE alone.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granted: resumes the action the adapter left pending.
                doStuff();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Denied but still allowed to ask: a dialog offers to request the permission
                // again. Denied with no further prompt allowed: the dialog instead opens the app's
                // settings page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_ringtone));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Constants.REQUEST_EXTERNAL_STORAGE_CODE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
                    builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                            intent.setData(uri);
                            // The return from settings lands in onActivityResult under
                            // REQUEST_EXTERNAL_STORAGE_CODE, where the permission is checked
                            // again.
                            MainActivity.this.startActivityForResult(intent, Constants.REQUEST_EXTERNAL_STORAGE_CODE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 73729 is the save-as request; the result's data is handed to SaveAsHelper once the list
        // it was asked from is there again.
        if (requestCode == Constants.CONTACT_CHOOSER_ACTIVITY_CODE) {

            if (resultCode == RESULT_OK && listAdapter != null) {
                // Runs only for a successful result with a list present.
                // MyListAdapter.RINGTONE_NAME is read as a static field, not from this adapter
                // instance.
                new SaveAsHelper().saveAs(MyListAdapter.RINGTONE_NAME, listAdapter.fromApp, MainActivity.this.getApplicationContext(), data);
            }
        }

        if (requestCode == Constants.REQUEST_EXTERNAL_STORAGE_CODE) {

            // Users can come back from settings without granting anything, so the permission is
            // checked again rather than assumed.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                doStuff();
            }
        } else if (requestCode == Constants.REQUEST_WRITE_SETTINGS_CODE) {
            // checkSystemWritePermission shows its settings dialog again if the right is still
            // missing. When it is granted, storage permission is requested next if needed;
            // otherwise the ringtone is set with the sound name and target the adapter stored.
            if (checkSystemWritePermission()) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]
                                    {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Constants.REQUEST_EXTERNAL_STORAGE_CODE);
                } else {
                    if (listAdapter != null) {
                        listAdapter.setRingtoneFromExternalStorage(listAdapter.soundName, listAdapter.currentWhich);
                    }
                }
            }
        }
    }

    /**
     * Resumes the adapter's pending action. The set-ringtone flag is cleared before the retry so a
     * later grant does not repeat it. Otherwise playback resumes, from assets when fromApp is set
     * and a play view is stored, else by downloading the current sound.
     */
    public void doStuff() {
        if (listAdapter != null) {
            if (listAdapter.isActionSetRingtone) {
                listAdapter.isActionSetRingtone = false;
                if (listAdapter.setRingtoneViewReference != null) {
                    listAdapter.setRingtone(listAdapter.setRingtoneViewReference);
                }
            } else {
                if (listAdapter.fromApp && (listAdapter.playRingtoneViewReference != null)) {
                    listAdapter.loadSongFromAssets((Ringtone) listAdapter.playRingtoneViewReference.getTag(), listAdapter.playRingtoneViewReference);
                } else {
                    listAdapter.downloadCurrentSoundFromWeb();
                }
            }
        }
    }

    /**
     * Returns true on versions before M. From M on it returns the current canWrite state at once,
     * and when that is false it shows a dialog to the write-settings screen without waiting for
     * the user.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                        // The result comes back to onActivityResult under
                        // REQUEST_WRITE_SETTINGS_CODE.
                        MainActivity.this.startActivityForResult(intent, Constants.REQUEST_WRITE_SETTINGS_CODE);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }
        }

        return retVal;
    }

    /**
     * Shared by the fatal setup dialogs: their only button is neutral, so pressing OK always
     * finishes the activity.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Playback is stopped before super.onPause. The progress bar next to the playing row,
        // found through its parent, is hidden so it does not stay visible after returning.
        MusicController.getInstance(getApplicationContext()).stop();
        if (listAdapter != null && listAdapter.playRingtoneViewReference != null) {
            ((ViewGroup) listAdapter.playRingtoneViewReference.getParent()).findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            listAdapter.musicStop();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();


        // Skipped while finishing. Otherwise, when the CMS asks for it, native rows are swapped
        // for empty rows, and nativeAvaiableForActionID can later put them back.
        if (!isFinishing()) {
            if (CMSMain.shouldRemoveNativeAd()) {
                // replace native ad rows with empty items
                removeNativeAds();
            }
        }

    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // The loading screen is shown again after a CMS restart only when
        // "showLoadingAfterCMSRestart" equals "YES", ignoring case.
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start), "YES".equalsIgnoreCase(Constants.getInstance().getValue("showLoadingAfterCMSRestart")));
    }

    @Override
    public void nativeDidClick(String adId) {
        super.nativeDidClick(adId);
        // Refreshes the rows so a clicked native ad is redrawn.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionId) {
        super.startInterstitialAvaiableForActionID(actionId);
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        // Runs whether or not the start interstitial is available, because the unavailable
        // callback below makes the same call.
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionId) {
        super.startInterstitialUnavaiableForActionID(actionId);
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }
}
