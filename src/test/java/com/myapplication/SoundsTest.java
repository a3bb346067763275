/*
 * Checks the sound features on the AppHost set-up with an in-memory media store: preview of
 * bundled and web sounds, a failed download, setting a ringtone, alarm or notification, the
 * storage and write-settings permission flows and assigning a sound to a contact. Category 0
 * (chimes) is used throughout: rows 0 and 1 are the bundled Glass Chime and Door Chime, row 3 is
 * the web song HighChime.
 */
package com.myapplication;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.MusicController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoundsTest extends AppHost {

    MemoryProvider media;

    @Before
    public void setUpMediaStore() {
        // Registered under the media store authority before each test, so the app's inserts and
        // queries there land in memory.
        media = Robolectric.setupContentProvider(MemoryProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Gives the resource id the play button's drawable came from, to tell the play and pause icons
     * apart.
     */
    private int icon(View play) {
        return shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId();
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void previewOfABundledSoundCopiesItAndPlaysUntilThePause() throws Exception {
        grantStorage();
        launch();
        openCategory(0);
        View play = row(0).findViewById(R.id.imagePlayRingtone);
        // Holds on to the player MusicController had before the tap; starting a new sound must
        // release it, leaving it in the END state.
        Field player = MusicController.class.getDeclaredField("mp3Player");
        player.setAccessible(true);
        MediaPlayer unstarted = (MediaPlayer) player.get(MusicController.getInstance(app));
        play.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(unstarted).getState());
        File copy = new File(MyListAdapter.getFilesFolderPath(app), "category_1_song_1.mp3");
        // The copy has the asset's byte length, so the whole sound was written.
        assertEquals(app.getAssets().openFd("songs/category_1_song_1.mp3").getLength(), copy.length());
        assertTrue(MusicController.getInstance(app).isPlaying());
        assertEquals(R.drawable.play_btn_sel, icon(play));
        // Pausing the activity stops playback and puts the play icon back.
        controller.pause();
        assertFalse(MusicController.getInstance(app).isPlaying());
        assertEquals(R.drawable.play_btn, icon(play));
    }

    @Test
    public void previewOfAWebSoundDownloadsItThenPlays() throws Exception {
        grantStorage();
        launch();
        openCategory(0);
        row(3).findViewById(R.id.imagePlayRingtone).performClick();
        idle();
        // The web sound is saved in the cache folder under its own file name, with the same length
        // as the server's file.
        File download = new File(MyListAdapter.getCacheFolderPath(app), "HighChime.mp3");
        assertEquals(new File("stubs/server/sounds/chimes/HighChime.mp3").length(), download.length());
        assertTrue(MusicController.getInstance(app).isPlaying());
    }

    @Test
    public void aFailedDownloadSaysThereIsNoNetwork() throws Exception {
        grantStorage();
        launch();
        openCategory(0);
        // Stopping the server after the list is open makes the download fail: a no_network toast,
        // play button shown again, the row's spinner hidden and nothing playing.
        server.stop(0);
        View play = row(3).findViewById(R.id.imagePlayRingtone);
        play.performClick();
        idle();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, ((View) play.getParent()).findViewById(R.id.progressBar).getVisibility());
        assertFalse(MusicController.getInstance(app).isPlaying());
    }

    @Test
    public void setAsRingtoneStoresTheSoundAndMakesItTheDefault() throws Exception {
        grantStorage();
        launch();
        openCategory(0);
        row(0).findViewById(R.id.imageSetAsRingtone).performClick();
        idle();
        // Item 0 of the choice dialog sets the ringtone; the default ringtone uri then points at a
        // media row with the song's title and a DATA path to an existing file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("'Glass Chime' " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("Glass Chime", media.rows(ringtone, null, null).get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(new File(media.rows(ringtone, null, null).get(0).getAsString(MediaStore.MediaColumns.DATA)).exists());

        // Inserting a copy of that row leaves two entries with the same title and data; with this
        // duplicate present, item 2 still sets the alarm and the alarm uri resolves to a row
        // titled Glass Chime.
        media.insert(ContentUris.removeId(ringtone), media.rows(ringtone, null, null).get(0));
        row(0).findViewById(R.id.imageSetAsRingtone).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("'Glass Chime' " + app.getString(R.string.successfully_set_alarm), ShadowToast.getTextOfLatestToast());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertEquals("Glass Chime", media.rows(alarm, null, null).get(0).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void grantedPermissionResumesTheWaitingPreviewOfABundledSound() throws Exception {
        launch();
        openCategory(0);
        row(1).findViewById(R.id.imagePlayRingtone).performClick();
        // Without storage permission the tap asks for it with request code 102 instead of copying.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        // Granting it and reporting code 102 resumes the waiting preview: the second bundled song
        // is copied and plays, with no toast.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(new File(MyListAdapter.getFilesFolderPath(app), "category_1_song_2.mp3").exists());
        assertTrue(MusicController.getInstance(app).isPlaying());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionsShowTheRationaleOrTheSettingsDialogs() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings is denied through app ops, so after storage is granted the app still
        // needs that second permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        openCategory(0);
        row(0).findViewById(R.id.imageSetAsRingtone).performClick();
        // A storage denial shows the rationale dialog when the system says to explain, and the
        // dialog pointing to settings when it does not.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_storage_ringtone), dialogMessage());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_storage_ringtone_settings), dialogMessage());

        grantStorage();
        // Back from settings with storage granted, the choice dialog opens again; item 1 asks for
        // write-settings, and once app ops allow it the result for code 103 completes the
        // notification sound.
        activity.onActivityResult(102, Activity.RESULT_OK, null);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(app.getString(R.string.permission_writesettings_ringtone_settings), dialogMessage());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(103, Activity.RESULT_OK, null);
        assertEquals("'Glass Chime' " + app.getString(R.string.successfully_set_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSoundIsAssignedToTheChosenContact() throws Exception {
        // A second in-memory provider under the contacts authority holds one contact, Ana, with a
        // phone number.
        MemoryProvider contacts = Robolectric.setupContentProvider(MemoryProvider.class, ContactsContract.AUTHORITY);
        android.content.ContentValues ana = new android.content.ContentValues();
        ana.put(ContactsContract.Contacts.DISPLAY_NAME, "Ana");
        ana.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
        Uri contact = contacts.insert(ContactsContract.Contacts.CONTENT_URI, ana);
        grantStorage();
        launch();
        // Choosing a contact before any sound was picked shows no toast.
        activity.onActivityResult(com.myapplication.helpers.Constants.CONTACT_CHOOSER_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().setData(contact));
        assertNull(ShadowToast.getTextOfLatestToast());
        openCategory(0);
        // After tapping set-as on row 1, the contact result assigns Door Chime: the toast names
        // song and contact, and the contact's CUSTOM_RINGTONE holds a media uri whose row is
        // titled Door Chime.
        row(1).findViewById(R.id.imageSetAsRingtone).performClick();
        idle();
        activity.onActivityResult(com.myapplication.helpers.Constants.CONTACT_CHOOSER_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().setData(contact));
        String title = app.getString(R.string.successfully_assign_to_1) + " Door Chime " + app.getString(R.string.successfully_assign_to_2) + " Ana";
        assertEquals(title, ShadowToast.getTextOfLatestToast());
        Uri sound = Uri.parse(contacts.rows(contact, null, null).get(0).getAsString(ContactsContract.Data.CUSTOM_RINGTONE));
        assertEquals("Door Chime", media.rows(sound, null, null).get(0).getAsString(MediaStore.MediaColumns.TITLE));

        // With a duplicate media row for that sound, assigning it again still gives the same
        // toast; reset makes sure the toast checked is a new one.
        media.insert(ContentUris.removeId(sound), media.rows(sound, null, null).get(0));
        ShadowToast.reset();
        activity.onActivityResult(com.myapplication.helpers.Constants.CONTACT_CHOOSER_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(title, ShadowToast.getTextOfLatestToast());
    }

}
