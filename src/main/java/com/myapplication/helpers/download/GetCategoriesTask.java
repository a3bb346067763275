/*
 * Fetches the category XML with an HTTP GET on a background thread, parses it with
 * AllCategoriesParser and caches the raw text in preferences under "musicXmlKey". When the server
 * answers with a status other than 200, or the request or the parse throws, it falls back to
 * parsing the cached copy if that copy is non-empty. The Boolean passed to the listener on the UI
 * thread is true only when some XML was parsed. Cancelling empties the cached copy.
 */
package com.myapplication.helpers.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.myapplication.helpers.PreferencesManager;
import com.myapplication.parsers.AllCategoriesParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.InputSource;

public class GetCategoriesTask extends AsyncTask<Context, Void, Boolean> {

    String urlString;
    Context mContext;
    private OnGetCategoriesTask listener = null;
    AllCategoriesParser parser;


    public interface OnGetCategoriesTask {
        void onTaskCompleted(Boolean categoriesLoaded);
    }

    public GetCategoriesTask(Context context, String url, OnGetCategoriesTask listener) {
        this.urlString = url;
        this.listener = listener;
        mContext = context;
        parser = new AllCategoriesParser(mContext);
    }

    public String readIt(InputStream stream, int len) throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);

    }

    /**
     * Returns true when fresh or cached XML was parsed, and false when neither could be.
     */
    public boolean getAllCategories() {
        boolean statusConnection = false;
        try {
            URL obj = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            // Both timeouts are 8 seconds; a timeout throws and lands in the catch branch, which
            // uses the cache.
            con.setReadTimeout(8000);
            con.setConnectTimeout(8000);

            Log.e("Vreme pre request",String.valueOf(System.currentTimeMillis()));
            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = con.getResponseCode();
            Log.e("Vreme primljen request",String.valueOf(System.currentTimeMillis()));
            if (responseCode == 200) {
                StringBuilder response = new StringBuilder();
                Log.e("Vreme start string",String.valueOf(System.currentTimeMillis()));
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                // Line terminators become single spaces, so "<a>\n<b>" is collected as "<a> <b> ".
                while ((line=br.readLine()) != null) {
                    response.append(line).append(" ");

                }
                Log.e("Vreme end string",String.valueOf(System.currentTimeMillis()));
                // The raw text is stored only once it parsed, so a broken body keeps the cached
                // copy for the exception branch.
                parser.loadCategories(new InputSource(new StringReader(response.toString())));
                PreferencesManager.getInstance(mContext).setStringValue("musicXmlKey",response.toString());
                Log.e("Vreme parsiranje",String.valueOf(System.currentTimeMillis()));
                con.disconnect();

                statusConnection = true;
            } else {
                Log.e("", "bad response");
                String musicXML = PreferencesManager.getInstance(mContext).getStringValue("musicXmlKey", "");
                if (!musicXML.equals("")) {
                    parser.loadCategories(new InputSource(new StringReader(musicXML)));
                    Log.e("Vreme proslo parsiranje",String.valueOf(System.currentTimeMillis()));
                    statusConnection = true;
                }
            }

        } catch (Exception e) {
            Log.e("Vreme exception",String.valueOf(System.currentTimeMillis()));
            e.printStackTrace();
            String musicXML = PreferencesManager.getInstance(mContext).getStringValue("musicXmlKey", "");
            if (!musicXML.equals("")) {
                // The nested try keeps a broken cached copy from escaping, leaving the result
                // false.
                try {
                    parser.loadCategories(new InputSource(new StringReader(musicXML)));
                    Log.e("Vreme pars ex",String.valueOf(System.currentTimeMillis()));
                    statusConnection = true;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return statusConnection;
    }

    public void execute(Void aVoid) {
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        Log.e("Vreme start request",String.valueOf(System.currentTimeMillis()));
        return getAllCategories();
    }
    @Override
    protected void onCancelled() {
        // Empties the cache, so a later run that fails finds nothing to fall back on.
        PreferencesManager.getInstance(mContext).setStringValue("musicXmlKey","");
        super.onCancelled();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    protected void onPostExecute(Boolean categoriesLoaded) {
        if (listener != null) {
            listener.onTaskCompleted(categoriesLoaded);
        }
    }
}
