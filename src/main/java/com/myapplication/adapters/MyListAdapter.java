/*
 * Backs a RecyclerView list that mixes ringtone rows, native-ad rows and blank rows, picking a
 * holder from the class of each element in mData. Ringtone rows support two taps: play and set-as.
 * Both first make sure the sound exists as a local mp3, either by copying a bundled asset with
 * ToSDCardMover or by downloading it with DownloadMusicTask into the .sounds folder, and ask for
 * storage permission when it is missing. Playback goes through the MusicController singleton,
 * which calls back into musicPlay, musicStop and onCompletion to swap the play icon. Setting a
 * ringtone opens a type chooser, then registers the file in MediaStore and makes it the system
 * default. The later steps read fields such as soundName, pathToSound, fromApp and
 * playRingtoneViewReference, which only the tap handlers set, so those handlers must run first.
 */
package com.myapplication.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.myapplication.R;
import com.myapplication.UIApplication;
import com.myapplication.customComponents.AutoResizeTextView;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.ToSDCardMover;
import com.myapplication.helpers.download.DownloadMusicTask;
import com.myapplication.models.Ringtone;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

public class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.UniversalHolder> implements MediaPlayer.OnCompletionListener, MusicController.MusicInterface {

    LayoutInflater layoutInflater;
    /**
     * Overwritten on every ItemHolder bind, so it holds the row bound most recently, not the row
     * that was tapped.
     */
    Ringtone mTempRingtone;
    /**
     * Kept as an Activity rather than a plain Context because requestPermissions,
     * startActivityForResult and isFinishing all need one.
     */
    Activity context;
    /**
     * Row type follows each element's class: NativeAdItem gives NATIVE_AD, EmptyItem gives EMPTY,
     * and anything else is treated as a song and cast to Ringtone when bound.
     */
    ArrayList<Object> mData;
    /**
     * Shown only while a set-as download runs; cancelling it with back also cancels
     * downloadMusicTask through the listener set in the constructor.
     */
    ProgressDialog loading;
    /**
     * Copied from the last tapped Ringtone. Later steps use it to choose between pathToSound
     * (bundled sound) and the cache-folder file (downloaded sound).
     */
    public boolean fromApp;
    File soundFile;
    /**
     * Order matters: chooser index 0, 1 and 2 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM in setRingtoneFromExternalStorage.
     */
    String[] setRingtoneAsValues = {"Ringtone", "Notification", "Alarm"};

    /**
     * Index picked in the chooser. It is stored even when checkSystemWritePermission returns false
     * and the ringtone is not set.
     */
    public int currentWhich;

    public static final int EMPTY = 0;
    public static final int SONG = 1;
    public static final int NATIVE_AD = 2;
    /**
     * Static, so setRingtone's value is seen by every adapter instance and by other classes.
     */
    public static String RINGTONE_NAME;

    public String soundName;
    String pathToSound;
    /**
     * The play button that currently shows the selected icon. musicStop and onCompletion reset
     * this view's icon.
     */
    public View lastViewClicked;


    /**
     * Marker element. An ad slot replaced by it is drawn as an empty RelativeLayout, because EMPTY
     * falls to the default case in onCreateViewHolder.
     */
    public static class EmptyItem {
    }

    public static class SongItem {
    }

    public static class NativeAdItem {
    }

    public View playRingtoneViewReference;
    public View setRingtoneViewReference;
    /**
     * Compared with each row's name in ItemHolder.setData, so the spinner or selected icon follows
     * the sound rather than a recycled view.
     */
    public String nameOfClickedSound = "";

    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;
    /**
     * Set true only when a set-as tap had to request storage permission. setRingtoneViewReference
     * then holds the tapped view for a later call to setRingtone.
     */
    public boolean isActionSetRingtone = false;
    int ringtoneCounter = 0;
    /**
     * The latest download task. The loading dialog's cancel listener reaches it through this
     * field.
     */
    DownloadMusicTask downloadMusicTask;

    public MyListAdapter(Activity context, ArrayList<Object> myData) {

        this.context = context;
        layoutInflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = myData;
        // The adapter registers itself as the controller's music interface and completion
        // listener, so icon updates for playback arrive in musicPlay, musicStop and onCompletion.
        MusicController.getInstance(context).setMusicInterface(this);
        MusicController.getInstance(context).setMusicCompletionListener(this);
        loading = new ProgressDialog(context);
        loading.setMessage(context.getString(R.string.txtLoading));
        // Outside touches cannot close the dialog, but back still cancels it. That cancel is the
        // only way the user can stop a set-as download.
        loading.setCanceledOnTouchOutside(false);
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadMusicTask != null && !downloadMusicTask.isCancelled()) {
                    // Passing true lets cancel interrupt the task's background thread. The
                    // isCancelled test skips a task that was already cancelled.
                    downloadMusicTask.cancel(true);
                }
            }
        });
    }

    @Override
    public UniversalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        UniversalHolder holder;
        switch (viewType) {
            case SONG: {
                View view = layoutInflater.inflate(R.layout.list_item, parent, false);
                holder = new ItemHolder(view);
                break;
            }
            case NATIVE_AD: {
                View view = layoutInflater.inflate(R.layout.native_ad, parent, false);
                holder = new NativeAdHolder(view);
                break;
            }
            default: {
                // EMPTY and any unknown type get a bare RelativeLayout with the base holder, whose
                // setData does nothing.
                holder = new UniversalHolder(new RelativeLayout(context));
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(UniversalHolder holder, int position) {

        // While no category is selected (-1), binding is skipped, so a holder keeps what it showed
        // when inflated or last bound.
        if (Constants.SELECTED_CATEGORY_POSITION != -1) {
            holder.setData(position);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ad test comes first. Everything that is neither an ad nor an EmptyItem is reported
        // as SONG, so it must be a Ringtone or the cast in ItemHolder.setData throws.
        if (mData.get(position) instanceof NativeAdItem) return NATIVE_AD;
        return mData.get(position) instanceof EmptyItem ? EMPTY : SONG;
    }

    class UniversalHolder extends RecyclerView.ViewHolder {
        public UniversalHolder(View itemView) {
            super(itemView);

        }

        /**
         * No-op for blank rows. The subclasses override it to fill their views.
         */
        public void setData(int position) {
        }
    }

    /**
     * Builds the call-to-action background from remote config values read through Constants.
     * Colours are stored without '#', so "3F51B5" becomes "#3F51B5", and a malformed value makes
     * Color.parseColor throw IllegalArgumentException. Rounding (5dp) and stroke (3dp) are each
     * applied only when their flag equals "YES", ignoring case.
     */
    private GradientDrawable getRadiusActionButtonShape() {

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        if (Constants.getInstance().getValue("nativeCategoryCtaRadius").equalsIgnoreCase("YES")) {
            float radiusfloat = UIApplication.convertDpToPixel(5);
            // The eight values are the x and y radii of the four corners, in the order top-left,
            // top-right, bottom-right, bottom-left. All are 5dp here.
            shape.setCornerRadii(new float[]{radiusfloat, radiusfloat, radiusfloat, radiusfloat, radiusfloat, radiusfloat, radiusfloat, radiusfloat});
        }
        shape.setColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeCategoryCtaBgdColor")));
        if (Constants.getInstance().getValue("nativeCategoryCtaStroke").equalsIgnoreCase("YES")) {
            int strokeWidth = (int) UIApplication.convertDpToPixel(3);
            shape.setStroke(strokeWidth, Color.parseColor("#" + Constants.getInstance().getValue("nativeCategoryCtaStrokeColor")));
        }
        return shape;
    }

    class ItemHolder extends UniversalHolder {

        ImageView imageSetAsRingtone;
        ImageView imagePlayRingtone;
        ProgressBar progressBar;
        LinearLayout rootLayout;
        TextView textName;

        public ItemHolder(View itemView) {
            super(itemView);
            imageSetAsRingtone = (ImageView) itemView.findViewById(R.id.imageSetAsRingtone);
            imagePlayRingtone = (ImageView) itemView.findViewById(R.id.imagePlayRingtone);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.rootlayout);
            textName = (TextView) itemView.findViewById(R.id.textName);

            // The icon is looked up by name at runtime. getIdentifier returns 0 when no drawable
            // has that name.
            int resID = context.getResources().getIdentifier("play_btn",
                    "drawable", context.getPackageName());
            imagePlayRingtone.setImageResource(resID);

        }

        @Override
        public void setData(final int position) {
            // Holders are recycled, so each bind first resets the row to idle: plain play icon,
            // button visible, spinner gone. Only the row whose name equals nameOfClickedSound then
            // gets its loading or playing state back.
            rootLayout.setVisibility(View.VISIBLE);
            mTempRingtone = (Ringtone) mData.get(position);

            textName.setText(mTempRingtone.name);
            // Both listeners are shared by all rows and find the sound through the view tag, so
            // the tag must be set on every bind.
            imageSetAsRingtone.setTag(mTempRingtone);
            imageSetAsRingtone.setOnClickListener(setRingtoneClickListener);

            int resID = context.getResources().getIdentifier("play_btn",
                    "drawable", context.getPackageName());
            imagePlayRingtone.setImageResource(resID);
            imagePlayRingtone.setVisibility(View.VISIBLE);
            ((ViewGroup) imagePlayRingtone.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);

            imagePlayRingtone.setTag(mTempRingtone);

            if (mTempRingtone.name.equals(nameOfClickedSound)) {
                // While the static DownloadMusicTask.TASK_EXECUTE flag is set, the clicked row
                // shows its spinner in place of the button. Bundled sounds are never downloaded,
                // so they skip this.
                if (DownloadMusicTask.TASK_EXECUTE && !mTempRingtone.fromApp) {
                    ((ViewGroup) imagePlayRingtone.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    imagePlayRingtone.setVisibility(View.INVISIBLE);

                } else {
                    try {
                        // The catch covers an IllegalStateException from the player query. The row
                        // then keeps the plain play icon set above.
                        if (MusicController.getInstance(context).isPlaying()) {
                            int resourceId = context.getResources().getIdentifier("play_btn_sel",
                                    "drawable", context.getPackageName());

                            imagePlayRingtone.setImageResource(resourceId);
                            // Points lastViewClicked at the rebound button, so musicStop and
                            // onCompletion reset the view that is actually on screen.
                            lastViewClicked = imagePlayRingtone;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            imagePlayRingtone.setOnClickListener(playRingtoneClickListener);
        }
    }

    /**
     * Stops playback and resets its icon before anything else. Without WRITE_EXTERNAL_STORAGE, it
     * records the pending action and tapped view and asks for the permission. The answer goes to
     * the Activity's onRequestPermissionsResult, not to this listener.
     */
    View.OnClickListener setRingtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MusicController.getInstance(context).stop();
            musicStop();
            int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
                isActionSetRingtone = true;
                setRingtoneViewReference = v;
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_EXTERNAL_STORAGE_CODE);
            } else {
                setRingtone(v);

            }
        }
    };

    /**
     * Does nothing while the chooser is flagged as open. Bundled sounds go through the asset copy.
     * Downloaded sounds use the cache file, for example soundName "Bell" gives
     * <external>/Android/data/<package>/.sounds/Bell.mp3. If that file is missing it is downloaded
     * under the loading dialog, and below Honeycomb nothing is started.
     */
    public void setRingtone(View v) {
        if (!alertDisplayShowed) {

            final Ringtone ringtone = (Ringtone) v.getTag();
            soundName = ringtone.name;
            RINGTONE_NAME = soundName;
            pathToSound = ringtone.path;
            fromApp = ringtone.fromApp;

            if (fromApp) {
                loadSongFromAssetsToSetRingtone(ringtone, v);
            } else {

                soundFile = new File(getCacheFolderPath(context) + "/" + soundName + ".mp3");
                if (!soundFile.exists()) {

                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
                        // The callback opens the chooser whatever the result.
                        // showDialogForSetRingtones checks again that the file exists and shows
                        // the no-network toast if it does not.
                        downloadMusicTask = new DownloadMusicTask(context, soundName, pathToSound, v, new DownloadMusicTask.OnDownloadMusicTask() {
                            @Override
                            public void onTaskCompleted(Boolean result, View v, String nameOfSound) {

                                if (loading != null && loading.isShowing()) {
                                    loading.dismiss();
                                }

                                showDialogForSetRingtones();
                            }
                        });
                        try {
                            // isFinishing is checked because showing a dialog on an Activity that
                            // is going away fails with a window token error.
                            if (loading != null && !loading.isShowing() && !context.isFinishing()) {
                                loading.show();
                            }
                            // THREAD_POOL_EXECUTOR lets this download run in parallel with other
                            // AsyncTasks instead of waiting in the default serial queue.
                            downloadMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        } catch (Exception err) {
                            // If starting the task throws, the dialog is closed so it is not left
                            // up with no task to finish it.
                            if (loading != null && loading.isShowing()) {
                                loading.dismiss();
                            }
                            Log.e("RingtoneTagic", "Exception: " + Log.getStackTraceString(err));
                        }
                    }
                } else {
                    showDialogForSetRingtones();
                }
            }
        }

    }


    /**
     * Method used to load ringtone from assets to sdcard when clicked a ringtone in apps parent
     *
     * @param ringtone
     */
    private void loadSongFromAssetsToSetRingtone(final Ringtone ringtone, final View view) {

        // pathToSound must already hold the bundled sound's target path, which setRingtone
        // assigns. If the file is there, the chooser opens at once.
        soundFile = new File(pathToSound);
        if (!soundFile.exists()) {
            ToSDCardMover toSDCardMover;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The mover copies the asset named nameInAsset. The spinner beside the tapped view
                // stays visible until the completion listener hides it.
                toSDCardMover = new ToSDCardMover(context, ringtone.nameInAsset, view);
                toSDCardMover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            } else {
                toSDCardMover = new ToSDCardMover(context, ringtone.nameInAsset, view);
                toSDCardMover.execute();
            }

            toSDCardMover.setTaskCompleteListener(new ToSDCardMover.TaskCompleteListener() {
                @Override
                public void onLoadFromAssetsComplete(View view, String name) {
                    showDialogForSetRingtones();
                    ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });

            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            showDialogForSetRingtones();
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Play-side twin of loadSongFromAssetsToSetRingtone. Existence is tested on pathToSound, but
     * playback uses the files-folder path built from a name: nameInAsset "chime" gives
     * <external>/Android/data/<package>/files/chime.mp3.
     */
    public void loadSongFromAssets(final Ringtone ringtone, final View view) {

        soundFile = new File(pathToSound);
        if (!soundFile.exists()) {
            ToSDCardMover toSDCardMover;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                toSDCardMover = new ToSDCardMover(context, ringtone.nameInAsset, view);
                toSDCardMover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            } else {
                toSDCardMover = new ToSDCardMover(context, ringtone.nameInAsset, view);
                toSDCardMover.execute();
            }

            toSDCardMover.setTaskCompleteListener(new ToSDCardMover.TaskCompleteListener() {
                @Override
                public void onLoadFromAssetsComplete(View view, String name) {
                    // Plays the copy from the files folder, using the name the mover reports, then
                    // hides the spinner next to the played view.
                    MusicController.getInstance(context).play(view, getFilesFolderPath(context) + "/" + name + ".mp3");

                    ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });


            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            MusicController.getInstance(context).play(view, getFilesFolderPath(context) + "/" + ringtone.nameInAsset + ".mp3");
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Uses soundName, pathToSound and playRingtoneViewReference as left by the last play tap; the
     * spinner is shown before the task starts.
     */
    public void downloadCurrentSoundFromWeb() {

        ((ViewGroup) playRingtoneViewReference.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        // On success the download is played from the cache folder. On failure a toast is shown,
        // the spinner is hidden and the button gets its plain icon back.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            downloadMusicTask = new DownloadMusicTask(context, soundName, pathToSound, playRingtoneViewReference, new DownloadMusicTask.OnDownloadMusicTask() {
                @Override
                public void onTaskCompleted(Boolean result, View v, String nameOfSound) {
                    if (result) {
                        MusicController.getInstance(context).play(v, getCacheFolderPath(context) + "/" + nameOfSound + ".mp3");
                    } else {
                        Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                        ((ViewGroup) v.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                        int identif = context.getResources().getIdentifier("play_btn", "drawable", context.getPackageName());

                        ((ImageView) v).setImageResource(identif);

                        // Shows the button again, since checkPermissionAndRun hid it before the
                        // download started.
                        v.setVisibility(View.VISIBLE);
                    }
                }
            });

            try {
                downloadMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            } catch (Exception err) {
            }

        }
    }

    View.OnClickListener playRingtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // The tapped Ringtone comes from the tag set in ItemHolder.setData. The fields set
            // next are what checkPermissionAndRun, downloadCurrentSoundFromWeb and setData read
            // afterwards.
            Ringtone ringtone = (Ringtone) v.getTag();
            soundName = ringtone.name;


            nameOfClickedSound = soundName;
            pathToSound = ringtone.path;
            fromApp = ringtone.fromApp;

            // Bundled sounds always go through the permission check, because their copy has to be
            // written to external storage first.
            if (ringtone.fromApp) {
                playRingtoneViewReference = v;
                checkPermissionAndRun();
            } else {
                soundFile = new File(getCacheFolderPath(context) + "/" + soundName + ".mp3");
                if (soundFile.exists()) {
                    if (fromApp) {
                        MusicController.getInstance(context).play(v, getFilesFolderPath(context) + "/" + soundFile.getName().split("\\.")[0] + ".mp3");
                    } else {
                        // A cached download plays straight away, with no permission check and no
                        // spinner.
                        MusicController.getInstance(context).play(v, getCacheFolderPath(context) + "/" + soundName + ".mp3");
                    }
                } else {
                    // Recorded before the check, because checkPermissionAndRun and the download
                    // read the button through this field.
                    playRingtoneViewReference = v;
                    checkPermissionAndRun();
                }
            }
        }
    };

    /**
     * playRingtoneViewReference must be set before this is called; it is the play button whose
     * spinner and icon are updated.
     */
    private void checkPermissionAndRun() {
        // When permission is missing, this only requests it and returns. Nothing plays until the
        // method is called again after a grant.
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_EXTERNAL_STORAGE_CODE);
        } else {
            // The button is hidden while the sound is prepared. The callees show the spinner and
            // put the button back.
            playRingtoneViewReference.setVisibility(View.INVISIBLE);
            if (fromApp) {
                loadSongFromAssets((Ringtone) this.playRingtoneViewReference.getTag(), playRingtoneViewReference);
            } else {
                downloadCurrentSoundFromWeb();
            }
        }
    }

    /**
     * Stops a second chooser from stacking on the first. It is set when the chooser shows and
     * cleared on cancel, on back, or when an item is picked.
     */
    boolean alertDisplayShowed = false;

    /**
     * Chooses the file the same way setRingtone does: pathToSound for bundled sounds, the cache
     * mp3 for downloads. A missing file shows the no-network toast and no chooser.
     */
    public void showDialogForSetRingtones() {


        if (!alertDisplayShowed) {

            if (fromApp) {
                soundFile = new File(pathToSound);
            } else {
                soundFile = new File(getCacheFolderPath(context) + "/" + soundName + ".mp3");
            }
            if (soundFile.exists()) {

                alertDisplayShowed = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        alertDisplayShowed = false;
                    }
                });
                // Returning false lets back keep dismissing the dialog. Clearing the flag here and
                // in the cancel listener covers both ways the dialog can close.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDisplayShowed = false;
                        }
                        return false;
                    }
                });
                builder.setTitle(context.getString(R.string.set_ringtone_as))

                        .setItems(setRingtoneAsValues, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDisplayShowed = false;
                                // which is the tapped index in setRingtoneAsValues: 0 Ringtone, 1
                                // Notification, 2 Alarm.
                                currentWhich = which;
                                if(checkSystemWritePermission()){
                                    setRingtoneFromExternalStorage(soundName, which);
                                }
                            }
                        });
                // context is typed as Activity, so the instanceof test only rules out null.
                // isFinishing decides whether the dialog is shown.
                if (context instanceof Activity && !context.isFinishing()) {
                    builder.show();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                alertDisplayShowed = false;
            }
        }
    }

    /**
     * From Android M on, WRITE_SETTINGS is a special permission that only the system settings
     * screen can grant. So this returns false and offers a button opening
     * ACTION_MANAGE_WRITE_SETTINGS for this package. Below M it always returns true. The result
     * comes back to the Activity with REQUEST_WRITE_SETTINGS_CODE.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(context);
            if(!retVal)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.permission_denied));
                builder.setMessage(context.getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(context.getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI makes the settings screen open on this app's own
                        // toggle.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        try{
                            // Failures to start the settings screen, such as no Activity handling
                            // the intent, are ignored, and the dialog just closes.
                            context.startActivityForResult(intent, Constants.REQUEST_WRITE_SETTINGS_CODE);
                        }
                        catch (Exception err){
                        }

                    }
                });
                builder.setNegativeButton(context.getString(R.string.cancel), null);
                builder.show();
            }
        }

        return retVal;
    }

    @Deprecated
    public void showDialogForSetRingtonesForSongsFromApp() {


        if (!alertDisplayShowed) {
            alertDisplayShowed = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    alertDisplayShowed = false;
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        alertDisplayShowed = false;
                    }
                    return false;
                }
            });
            builder.setTitle(context.getString(R.string.set_ringtone_as))

                    .setItems(setRingtoneAsValues, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDisplayShowed = false;
                            currentWhich = which;
                            if (checkSystemWritePermission()) {
                                setRingtoneFromExternalStorage(soundName, which);
                            }
                        }
                    });
            builder.show();
        }
    }


    /**
     * Called when a track ends. It restores the plain icon on the last played button, then resets
     * and releases the finished player. A released MediaPlayer cannot be used again.
     */
    public void onCompletion(MediaPlayer mp) {
        int identif = context.getResources().getIdentifier("play_btn",
                "drawable", context.getPackageName());

        if (lastViewClicked != null && lastViewClicked instanceof ImageView)
            ((ImageView) lastViewClicked).setImageResource(identif);

        mp.reset();
        mp.release();
    }

    @Override
    public void musicPlay(View clickedView) {
        int resID = context.getResources().getIdentifier("play_btn_sel",
                "drawable", context.getPackageName());
        ((ImageView) clickedView)
                .setImageResource(resID);
        lastViewClicked = clickedView;
    }

    @Override
    public void musicStop() {
        int resourceId = context.getResources().getIdentifier("play_btn",
                "drawable", context.getPackageName());
        // Falls back to finding the play button next to playRingtoneViewReference when nothing was
        // played yet; a failing lookup is ignored.
        if (lastViewClicked != null) {
            ((ImageView) lastViewClicked).setImageResource(resourceId);
        } else if (playRingtoneViewReference != null) {
            try {
                ImageView iv = (ImageView) ((ViewGroup) playRingtoneViewReference.getParent()).findViewById(R.id.imagePlayRingtone);
                iv.setImageResource(resourceId);
            } catch (Exception err) {

            }
        }

    }

    class NativeAdHolder extends UniversalHolder {

        ImageView iconI;
        AutoResizeTextView adTitle;
        Button buttonAd;
        RelativeLayout rlMustViewHolder;
        RelativeLayout rootlayout;
        LinearLayout container;
        LinearLayout mustIncludeContainerL;

        /**
         * Ad colours and the button shape are applied once per holder, here, not on every bind.
         */
        public NativeAdHolder(View itemView) {
            super(itemView);
            this.iconI = (ImageView) itemView.findViewById(R.id.iconI);
            adTitle = (AutoResizeTextView) itemView.findViewById(R.id.adTitle);
            buttonAd = (Button) itemView.findViewById(R.id.buttonAd);
            rlMustViewHolder = (RelativeLayout) itemView.findViewById(R.id.rlMustViewHolder);
            rootlayout = (RelativeLayout) itemView.findViewById(R.id.rootlayout);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            mustIncludeContainerL = (LinearLayout) itemView.findViewById(R.id.mustIncludeContainerL);
            adTitle.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeCategoryTitleColor")));
            buttonAd.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeCategoryCtaTextColor")));
            buttonAd.setBackgroundDrawable(getRadiusActionButtonShape());
            rootlayout.setBackgroundColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeCategoryBgdColor")));

        }

        @Override
        public void setData(int position) {
            // A fresh ad is fetched for the CMS native action ID on each bind. With no ad, or an
            // ad without an icon link, the slot is turned into a blank row.
            final CMSAd cmsAd = CMSMain.getNativeAdForActionID(context, context.getString(R.string.cms_native));
            rootlayout.setVisibility(View.VISIBLE);
            if (cmsAd == null || cmsAd.iconLink() == null) {
                setEmptyItemAtPosition(position);
            } else {
                try {
                    container.setVisibility(View.VISIBLE);
                    adTitle.setVisibility(View.VISIBLE);
                    buttonAd.setVisibility(View.VISIBLE);
                    // mImageLoadingListener hides the icon while it loads and shows it once the
                    // bitmap arrives.
                    ImageLoader.getInstance().displayImage(cmsAd.iconLink(), iconI, mImageLoadingListener);
                    rootlayout.setVisibility(View.VISIBLE);
                    adTitle.setText(formatNativeAdTitleText(cmsAd.getName()));
                    buttonAd.setText(cmsAd.getCallToAction());
                    ArrayList<View> listOfViewsToRegister = new ArrayList<>();
                    listOfViewsToRegister.add(adTitle);
                    listOfViewsToRegister.add(buttonAd);
                    listOfViewsToRegister.add(iconI);
                    // Makes the title, button and icon respond as parts of the ad inside
                    // container.
                    cmsAd.registerViewForInteraction(context, container, listOfViewsToRegister);
                    View mustView = cmsAd.mustIncludeView(context);
                    // Recycled holders may still hold the previous ad's required view, so the
                    // holder is emptied before the new one is added.
                    rlMustViewHolder.removeAllViews();
                    ((RelativeLayout.LayoutParams) mustIncludeContainerL.getLayoutParams()).rightMargin = Math.round(UIApplication.convertDpToPixel(2));
                    mustIncludeContainerL.setVisibility(View.VISIBLE);
                    if (mustView != null)
                        rlMustViewHolder.addView(mustView);
                    // Reports this ad ID to CMSMain as used after the row is filled.
                    CMSMain.nativeAdUsed(context, cmsAd.getAdID());
                } catch (Exception err) {
                    // Any failure while filling the row is only printed, and the row keeps
                    // whatever was set before the exception.
                    err.printStackTrace();
                }
            }
        }

        /**
         * Titles longer than 20 characters keep their first 20 plus an ellipsis. For example,
         * "Download the best free app" (26 characters) becomes "Download the best fr…". Null and
         * empty titles are returned unchanged.
         */
        private String formatNativeAdTitleText(String nativeAdTitle) {
            String maxText = "";
            if (nativeAdTitle != null && !nativeAdTitle.equalsIgnoreCase("")) {
                if (nativeAdTitle.length() > 20)
                    maxText = nativeAdTitle.subSequence(0, 20) + "\u2026";
                else maxText = nativeAdTitle;
            } else maxText = nativeAdTitle;
            return maxText;
        }

        private void setEmptyItemAtPosition(final int position) {
            // Posted 50 ms later because RecyclerView does not accept notifyItemChanged while it
            // is binding or laying out.
            Handler toRemoveNativesWithoutData = new Handler();
            toRemoveNativesWithoutData.postDelayed(new Runnable() {
                public void run() {
                    // The list may have shrunk within the delay, so an index past the end is
                    // skipped. Once replaced, the slot binds as EMPTY and no ad is asked for there
                    // again.
                    if (position < mData.size()) {
                        mData.set(position, new EmptyItem());
                        notifyItemChanged(position);
                    }
                }
            }, 50);
        }
    }

    ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            // The icon stays hidden on failure or cancel, because only onLoadingComplete makes it
            // visible.
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * Returns <external storage>/Android/data/<package>/.sounds and creates it if missing. The
     * result of mkdirs is not checked, so the path is returned even if creation fails.
     */
    public static String getCacheFolderPath(Context c) {
        File localFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "Android/data/" + c.getPackageName() + File.separator + ".sounds");
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        return (localFile.getAbsolutePath());
    }

    /**
     * Same layout as getCacheFolderPath but ending in "files". Bundled sounds are played from
     * here.
     */
    public static String getFilesFolderPath(Context c) {
        File localFile = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "Android/data/" + c.getPackageName() + File.separator + "files");
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        return (localFile.getAbsolutePath());
    }

    public File getCacheFile(String fileName) {
        return new File(getCacheFolderPath(context), fileName);
    }

    /**
     * An index outside 0 to 2 skips all MediaStore work, but the interstitial is still requested.
     * The method first tries to update existing rows whose TITLE equals ringtoneName, then looks
     * up that row's ID. If no row matched, it inserts a new one. Either way, the resulting URI
     * becomes the default for the chosen type.
     */
    public void setRingtoneFromExternalStorage(String ringtoneName, int whichRingtone) {

        String msgAfterSuccess = "";

        File ringtoneFile;

        int ringtoneType = RingtoneManager.TYPE_RINGTONE;
        if (whichRingtone >= 0 && whichRingtone <= 2) {

            if (fromApp) {
                ringtoneFile = new File(pathToSound);
            } else {
                ringtoneFile = new File(getCacheFolderPath(context) + "/" + soundName + ".mp3");
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
            contentValues.put(MediaStore.MediaColumns.TITLE, ringtoneName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // Size is taken from the file. File.length returns 0 if the file does not exist.
            contentValues.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
            contentValues.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
            if (whichRingtone == 0) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                msgAfterSuccess = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_ringtone);
            } else if (whichRingtone == 1) {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                msgAfterSuccess = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_notification);
            } else if (whichRingtone == 2) {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                msgAfterSuccess = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_alarm);
            }
            // All three flags are set whatever the chosen type, so the sound is listed in every
            // system picker.
            contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);

            ContentResolver mediaStoreContentResolver = context.getContentResolver();

            int alreadyInserted = 0;
            int alreadyInsertedInternal = 0;
            try {

                // The update also serves as a lookup: a count above 0 means a row with this title
                // already exists in that table.
                alreadyInsertedInternal = mediaStoreContentResolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, contentValues, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneName});
                alreadyInserted = mediaStoreContentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneName});
            } catch (Exception e) {
                alreadyInsertedInternal = 0;
                alreadyInserted = 0;
            }
            boolean failed = true;
            if (alreadyInserted > 0 || alreadyInsertedInternal > 0) {
                try {
                    Uri newUri = null;
                    Uri partialUri = null;
                    int foundRingtoneID = -1;
                    Cursor ringtoneCursor = null;
                    // The external table is preferred when a row matched there; the internal
                    // table is used only when none did.
                    if (alreadyInserted > 0) {
                        // The external table is searched when a row matched there. Otherwise the
                        // internal table is searched, and partialUri must match the table being
                        // read.
                        ringtoneCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                        partialUri = Uri.parse("content://media/external/audio/media");
                    } else if (alreadyInsertedInternal > 0) {
                        ringtoneCursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                        partialUri = Uri.parse("content://media/internal/audio/media");
                    }
                    if (ringtoneCursor != null) {
                        ringtoneCursor.moveToFirst();
                    }
                    while (ringtoneCursor == null || !ringtoneCursor.isAfterLast()) {
                        String currentRingtoneTitle = ringtoneCursor.getString(ringtoneCursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                        // Titles match case-insensitively, so "bell" finds a row titled "Bell".
                        // The first match wins.
                        if (ringtoneName.compareToIgnoreCase(currentRingtoneTitle) == 0) {
                            foundRingtoneID = ringtoneCursor.getInt(ringtoneCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            newUri = Uri.withAppendedPath(partialUri, "" + foundRingtoneID);
                            break;
                        }
                        ringtoneCursor.moveToNext();
                    }
                    ringtoneCursor.close();
                    if (newUri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(context
                                , ringtoneType, newUri);
                        failed = false;
                    }

                    if (!failed) {
                        Toast.makeText(context.getApplicationContext(), msgAfterSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable throwable) {
                    Log.d("RINGTONES", "catch exception");
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                }
            } else {
                Uri uri = null;
                try {
                    // getContentUriForPath gives the external audio URI for paths under external
                    // storage and the internal one otherwise. The explicit internal and external
                    // inserts below are used only if this yields no URI.
                    uri = mediaStoreContentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath()), contentValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (uri == null) {
                    try {
                        //Inserting values in internal storage database(primary).
                        uri = mediaStoreContentResolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, contentValues);
                        if (uri == null)
                            //Inserting values in external storage database(secondary).
                            uri = mediaStoreContentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (uri != null) {
                    try {
                        // Changing the system default needs the WRITE_SETTINGS grant checked by
                        // checkSystemWritePermission. If it throws, an error toast is shown.
                        RingtoneManager.setActualDefaultRingtoneUri(context
                                , ringtoneType, uri);
                        Toast.makeText(context.getApplicationContext(), msgAfterSuccess, Toast.LENGTH_SHORT).show();
                    } catch (Throwable throwable) {
                        Log.d("RINGTONES", "catch exception");
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();


                }
            }
        }
        // Runs after every call, whether the ringtone was set, failed, or the index was out of
        // range.
        CMSMain.showInterstitialForActionID(context, context.getString(R.string.cms_sound_set));
    }
}
