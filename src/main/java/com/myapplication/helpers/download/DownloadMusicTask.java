/*
 * Downloads an MP3 from a URL on a background thread into a ".sounds" folder under the app's
 * directory on external storage, saving it as nameOfFile plus ".mp3", and passes the result, the
 * view and the name to the listener. The static TASK_EXECUTE flag is set in onPreExecute and
 * cleared on completion or cancellation, so other code can tell whether a download is running.
 * Cancelling deletes the file at the same path that downloadMp3 writes to.
 */
package com.myapplication.helpers.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMusicTask extends AsyncTask<Context, Void, Boolean> {

    public static SharedPreferences sharedpreferences;
    Context mContext;
    String nameOfFile;
    String urlToMp3;
    private OnDownloadMusicTask listener = null;
    public static boolean TASK_EXECUTE = false;
    View view;
    int progress;

    public interface OnDownloadMusicTask {
        void onTaskCompleted(Boolean downloaded,View view,String nameOfFile);
    }

    public DownloadMusicTask(Context context, String name, String url,View v, OnDownloadMusicTask listener) {
        this.listener = listener;
        mContext = context;
        nameOfFile=name;
        urlToMp3=url;
        view=v;
    }

    /**
     * Copies the response body in 1024-byte chunks until read returns -1; any exception, such as a
     * malformed URL or an I/O error, is caught and reported as false.
     */
    public boolean downloadMp3(){
        try
        {
            URL url = new URL(urlToMp3);
            URLConnection conexion = url.openConnection();
                conexion.connect();
            int lenghtOfFile = conexion.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream());
            // For the name "bell" this writes <cache folder>/bell.mp3; FileOutputStream truncates
            // an existing file of that name.
            OutputStream output = new FileOutputStream(getCacheFolderPath(mContext) + "/" + nameOfFile+".mp3");
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1)
            {
                total += count;
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Requires the static sharedpreferences to be assigned first; apply() commits the value
     * asynchronously.
     */
    public void shared(String key,String data)
    {

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, data);
        editor.apply();
    }

    @Override
    protected void onPreExecute() {
        TASK_EXECUTE=true;
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Runs instead of onPostExecute, so the listener is not notified, and removes the file built
     * from the same path that downloadMp3 uses.
     */
    @Override
    protected void onCancelled() {
        TASK_EXECUTE=false;
        File f = new File(getCacheFolderPath(mContext) + "/" + nameOfFile+".mp3");

        if (f.exists()) {
            f.delete();
        }
        super.onCancelled();
    }

    /**
     * The params are ignored; all inputs come from the constructor.
     */
    @Override
    protected Boolean doInBackground(Context... params) {
        if (!isRingtoneOnSdCard(nameOfFile)) {
            return downloadMp3();
        } else {
            return false;
        }
    }

    /**
     * Returns false for every name, so doInBackground always attempts the download.
     */
    public boolean isRingtoneOnSdCard(String nameOfFile) {
        return false;
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // Cleared before the callback, so the listener already sees no task running.
        TASK_EXECUTE=false;
        if (listener != null) {
            listener.onTaskCompleted(downloaded,view,nameOfFile);
        }
    }

    /**
     * Builds <external storage>/Android/data/<package>/.sounds; mkdirs also creates missing
     * parents, and its result is not checked, so the path is returned either way.
     */
    public static String getCacheFolderPath(Context context) {
        File localFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "Android/data/" + context.getPackageName() + File.separator + ".sounds");
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        return localFile.getAbsolutePath();
    }

    private File getCacheFile(String fileName) {
        return new File(getCacheFolderPath(mContext), fileName);
    }

    public void execute(Void aVoid) {
    }
}
