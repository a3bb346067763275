/*
 * Copies one bundled sound off the main thread: doInBackground streams the asset into the app's
 * files folder under the same name, then onPostExecute, on the main thread, hands the view and
 * asset name given to the constructor to the listener. The listener has to be set before the task
 * ends to be told.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.myapplication.adapters.MyListAdapter;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled sound "songs/<nameInAsset>.mp3" from the assets into the files folder, then
 * tells the listener on the main thread, with the view it was built with.
 */
public class ToSDCardMover extends AsyncTask<Void, Void, Boolean> {

    public interface TaskCompleteListener {
        void onLoadFromAssetsComplete(View view, String name);
    }

    Context mContext;
    String nameInAsset;
    View view;
    private TaskCompleteListener listener = null;

    public ToSDCardMover(Context context, String nameInAsset, View view) {
        mContext = context;
        this.nameInAsset = nameInAsset;
        this.view = view;
    }

    public void setTaskCompleteListener(TaskCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            InputStream input = mContext.getAssets().open("songs/" + nameInAsset + ".mp3");
            // The target keeps the asset's file name, so "songs/x.mp3" becomes "<files
            // folder>/x.mp3", and a file already there is overwritten.
            OutputStream output = new FileOutputStream(MyListAdapter.getFilesFolderPath(mContext) + "/" + nameInAsset + ".mp3");
            byte data[] = new byte[1024];
            int count;
            // read returns -1 at the end, and only the count actually read is written, so a short
            // last chunk adds no stray bytes.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            return true;
        } catch (Exception e) {
            // A missing asset or an unwritable target ends up here and the task reports false.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean copied) {
        // With no listener set the copy still happens but nothing is notified.
        if (listener != null) {
            listener.onLoadFromAssetsComplete(view, nameInAsset);
        }
    }
}
