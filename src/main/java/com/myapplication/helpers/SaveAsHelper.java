/*
 * Sets a sound file as a contact's custom ringtone, using the contact returned by a picker Intent.
 * It first updates MediaStore rows on the external and internal volumes whose TITLE equals the
 * ringtone name. If any row matched, it finds that row's ID and builds its content URI; otherwise
 * it inserts a new row and uses the returned URI. That URI is written as the contact's
 * CUSTOM_RINGTONE, and a toast reports success with the sound and contact names, or an error.
 */
package com.myapplication.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.myapplication.R;
import com.myapplication.adapters.MyListAdapter;

import java.io.File;

public class SaveAsHelper {

    /**
     * fileName only chooses the file path for songs. The MediaStore title and the toast always use
     * MyListAdapter.RINGTONE_NAME, so fileName is ignored when isSong is false.
     */
    @Deprecated
    public void saveAs(String fileName, boolean isSong, Context mContext, Intent data) {
        try {

            Uri contactData = data.getData();
            String soundName = MyListAdapter.RINGTONE_NAME;
            // The picked contact's ID is taken as the last path segment of the returned URI and
            // later written as RAW_CONTACT_ID.
            String selectedContactID = contactData.getLastPathSegment();

            String[] PROJECTION = new String[]{
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,};
            String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            // Reads the ID and display name of the picked contact from the first row. A null
            // cursor throws here and lands in the outer catch.
            Cursor localCursor = mContext.getContentResolver()
                    .query(contactData, PROJECTION, null, null, SORT_ORDER);
            localCursor.moveToFirst();

            File soundFile;
            // Songs are stored in the files folder as fileName plus ".mp3"; other sounds are the
            // cached file named after RINGTONE_NAME.
            if (isSong) {
                soundFile = new File(MyListAdapter.getFilesFolderPath(mContext) + "/" + fileName + ".mp3");
            } else {
                soundFile = new File(MyListAdapter.getCacheFolderPath(mContext) + "/" + soundName + ".mp3");
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, soundName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // File.length gives 0 for a missing file, so a missing sound is still registered with
            // size 0.
            values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
            values.put(MediaStore.Audio.Media.ARTIST, mContext.getString(R.string.app_name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);

            // Volume URI chosen from the file path; it is used only by the insert branch below.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
            ContentResolver mCr = mContext.getContentResolver();
            int externalMemoryRinToneValue = 0, internalMemoryRinToneValue = 0;

            try {
                // Each update returns how many rows titled soundName were refreshed with these
                // values, so saving the same name again reuses the existing row instead of
                // inserting a new one. If either call throws, both counts become 0 and control
                // goes to the insert branch.
                externalMemoryRinToneValue = mCr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{soundName});
                internalMemoryRinToneValue = mCr.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, "TITLE=?", new String[]{soundName});
            } catch (Exception ex) {
                externalMemoryRinToneValue = 0;
                internalMemoryRinToneValue = 0;
            }
            if (externalMemoryRinToneValue > 0 || internalMemoryRinToneValue > 0) {
                Uri uri = null;
                Uri successfulUri = null;
                Cursor cursor = null;

                // The external volume is searched when a row matched there, else the internal one.
                if (externalMemoryRinToneValue > 0) {
                    cursor = mContext.getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                            null);
                    uri = Uri.parse("content://media/external/audio/media");
                } else if (internalMemoryRinToneValue > 0) {
                    cursor = mContext.getContentResolver().query(
                            MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                    uri = Uri.parse("content://media/internal/audio/media");
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (soundName.compareToIgnoreCase(cursor.getString(cursor
                            .getColumnIndex("TITLE"))) == 0) {
                        int currentToneId = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        successfulUri = Uri.withAppendedPath(uri, "" + currentToneId);
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                // successfulUri stays null when no row's title matches, which ends in the error
                // toast.
                if (successfulUri != null) {
                    int rowsUpdated = 0;
                    String selectedContactName = "";

                    // Failures in this block are only logged and leave rowsUpdated at 0, which
                    // shows the error toast.
                    try {
                        String cursorContactID = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        selectedContactName = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                        // The row to update is addressed by the _ID read from the contact cursor,
                        // while RAW_CONTACT_ID carries the ID parsed from the picker URI.
                        Uri selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursorContactID);
                        ContentValues restoreValues = new ContentValues();
                        restoreValues.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, selectedContactID);
                        restoreValues.put(ContactsContract.Data.CUSTOM_RINGTONE, successfulUri.toString());

                        rowsUpdated = mContext.getContentResolver().update(selectedContactUri, restoreValues, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (rowsUpdated > 0) {
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.successfully_assign_to_1) + " "
                                        + soundName + " "
                                        + mContext.getString(R.string.successfully_assign_to_2) + " "
                                        + selectedContactName,

                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.error_setting_ringtone_to_contact),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.error_setting_ringtone_to_contact),
                            Toast.LENGTH_SHORT).show();
                }
            } else {

                // No existing row matched, so a new MediaStore row is inserted and its URI becomes
                // the ringtone. A null result fails at toString and falls to the outer catch.
                Uri newUri = mCr.insert(contentUri, values);
                String cursorContactID = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String selectedContactName = localCursor.getString(localCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                Uri selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursorContactID);
                ContentValues restoreValues = new ContentValues();
                restoreValues.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, selectedContactID);
                restoreValues.put(ContactsContract.Data.CUSTOM_RINGTONE, newUri.toString());
                int rowsUpdated = mContext.getContentResolver().update(selectedContactUri, restoreValues, null, null);
                if (rowsUpdated > 0) {
                    Toast.makeText(
                            mContext,
                            mContext.getString(R.string.successfully_assign_to_1) + " "
                                    + soundName + " "
                                    + mContext.getString(R.string.successfully_assign_to_2) + " "
                                    + selectedContactName,

                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            mContext,
                            mContext.getString(R.string.error_setting_ringtone_to_contact),
                            Toast.LENGTH_SHORT).show();
                }
            }
            localCursor.close();


        } catch (Exception ex) {
            // Logs the exception text under a fixed tag and shows the error toast.
            Log.d("on onActivityResult: ", ex.toString());
            Toast.makeText(mContext,
                    mContext.getString(R.string.error_setting_ringtone_to_contact),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
