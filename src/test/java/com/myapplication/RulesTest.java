/*
 * Checks rules below the screens: how SettingsParser names bundled songs, how GetCategoriesTask
 * falls back to the cached server answer, when the start interstitial may show and that push
 * messages reach the registered service.
 */
package com.myapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.FireInterstitalOnStartHelper;
import com.myapplication.helpers.MyFirebaseMessagingService;
import com.myapplication.helpers.PreferencesManager;
import com.myapplication.helpers.download.GetCategoriesTask;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;
import com.myapplication.parsers.SettingsParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.ParserAdapter;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppHost {

    /**
     * The parser adds to the shared category and song lists, so they are cleared first; its
     * private current category is read afterwards to see the last one it built.
     */
    private Category parseSettings(String xml) throws Exception {
        Constants.getInstance().categories.clear();
        Constants.getInstance().songsFromApp.clear();
        SettingsParser parser = new SettingsParser(app);
        ParserAdapter adapter = new ParserAdapter(SAXParserFactory.newInstance().newSAXParser().getParser());
        adapter.setContentHandler(parser);
        adapter.parse(new InputSource(new StringReader(xml)));
        Field current = SettingsParser.class.getDeclaredField("mCategory");
        current.setAccessible(true);
        return (Category) current.get(parser);
    }

    @Test
    public void settingsNameBundledSongsByCategoryOrAsOneSingleList() throws Exception {
        // With multiCategory YES, asset names count from 1 by category and song: the second song
        // of the first category is category_1_song_2, and Mozart's first song is
        // category_2_song_1, copied under the files folder.
        Category last = parseSettings("<settings><multiCategory>YES</multiCategory><categoryName></categoryName><topImg></topImg>"
                + "<category name=\"Bach\"><song>Air</song><song>Minuet</song></category><category name=\"Mozart\"><song>Rondo</song></category></settings>");
        assertTrue(Constants.multiCategory && Constants.haveAssetsCategories);
        Ringtone minuet = Constants.getInstance().categories.get(0).ringtones.get(1);
        assertEquals("category_1_song_2", minuet.nameInAsset);
        assertTrue(minuet.fromApp);
        assertEquals("Mozart", last.nameCategory);
        assertEquals("category_2_song_1", last.ringtones.get(0).nameInAsset);
        assertTrue(last.ringtones.get(0).path.endsWith("/files/category_2_song_1.mp3"));

        // With multiCategory NO the songs sit directly under settings and form one category named
        // by categoryName, with asset names song<n>, so Minuet is song2; their titles go into
        // songsFromApp in order.
        last = parseSettings("<settings><multiCategory>NO</multiCategory><categoryName>Bach</categoryName><topImg>top</topImg>"
                + "<song>Air</song><song>Minuet</song></settings>");
        assertFalse(Constants.multiCategory);
        assertEquals("Bach", Constants.categoryName);
        assertEquals("Bach", last.nameCategory);
        assertEquals("song2", last.ringtones.get(1).nameInAsset);
        assertEquals("Minuet", Constants.getInstance().songsFromApp.get(1));
    }

    @Test
    public void categoriesFallBackToTheCachedXmlOfflineOrOnABadAnswer() throws Exception {
        // Settings are loaded first so the categories the server answer is matched against exist.
        new SettingsParser(app).loadSettings();
        String url = app.getString(R.string.url_custom_categories);
        // A url that gets no category answer fails while nothing is cached.
        assertFalse(new GetCategoriesTask(app, url.replace("categories", "missing") + "chimes;", null).getAllCategories());

        // Once an answer is cached under musicXmlKey, that same failing url succeeds from the
        // cache, and so does a url answering with an mp3 instead of XML; neither replaces the
        // cached text.
        PreferencesManager.getInstance(app).setStringValue("musicXmlKey",
                "<categories><category name=\"chimes\" displayName=\"Cached\" index=\"1\"><song url=\"http://localhost/a.mp3\">Cached Song</song></category></categories>");
        assertTrue(new GetCategoriesTask(app, url.replace("categories", "missing") + "chimes;", null).getAllCategories());
        assertTrue(new GetCategoriesTask(app, url.replace("categories", "sounds/chimes") + "HighChime.mp3", null).getAllCategories());
        assertTrue(PreferencesManager.getInstance(app).getStringValue("musicXmlKey", "").contains("Cached Song"));
        // With the server stopped the real url falls back too: chimes takes the cached display
        // name, song title and url. The parser only appends, so songs from earlier successful
        // calls are still there, 5 in all.
        server.stop(0);
        assertTrue(new GetCategoriesTask(app, url + "chimes;", null).getAllCategories());
        Category chimes = Constants.getInstance().categories.get(0);
        assertEquals("Cached", chimes.displayNameCategory);
        assertEquals(5, chimes.ringtones.size());
        assertEquals("Cached Song", chimes.ringtones.get(3).name);
        assertEquals("http://localhost/a.mp3", chimes.ringtones.get(3).path);
    }

    @Test
    public void theStartInterstitialWaitsForTheSecondLaunchUnlessSettingsSayYes() {
        // After one onActivityCreate a "no" setting blocks the start interstitial and "YES" allows
        // it; after three, "no" allows it as well and the stored counter reads 2.
        SharedPreferences prefs = PreferencesManager.getInstance(app).getPref();
        FireInterstitalOnStartHelper helper = FireInterstitalOnStartHelper.getInstance();
        helper.onActivityCreate(app, prefs);
        assertFalse(helper.checkForFireStartInterstitial(app, "no"));
        assertTrue(helper.checkForFireStartInterstitial(app, "YES"));
        helper.onActivityCreate(app, prefs);
        helper.onActivityCreate(app, prefs);
        assertTrue(helper.checkForFireStartInterstitial(app, "no"));
        assertEquals(2, prefs.getInt(app.getPackageName() + "_onCreateCounter", 0));
    }

    @Test
    public void pushMessagesReachTheRegisteredService() {
        // The manifest has to register MyFirebaseMessagingService for the messaging action of this
        // package, and an empty message must be handled without an exception.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage());
    }
}
