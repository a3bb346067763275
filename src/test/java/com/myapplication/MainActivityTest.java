/*
 * Checks MainActivity on the AppHost set-up: the start from the bundled settings, server
 * categories filling the grid, the one-category and no-category cases, a category list with its ad
 * slots, back navigation, the privacy link and the ad callbacks. Most tests call launch() and so
 * see the categories after the local server's answer; the first and third drive the activity
 * controller by hand to look at the states in between.
 */
package com.myapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.PreferencesManager;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;

import org.junit.Test;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHost {

    @Test
    public void startLoadsSettingsMarksBundledSongsAndShowsTheLoadingOverlayOnce() throws Exception {
        // Only create() has run, so the loading overlay, found by its tag, is still attached; it
        // must be gone after start, resume, visible and an idle.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        ViewGroup root = controller.get().findViewById(R.id.root);
        assertNotNull(root.findViewWithTag("loading_manager_tag"));
        controller.start().resume().visible();
        idle();
        assertNull(root.findViewWithTag("loading_manager_tag"));
        // No server songs have been merged here: each of the three categories holds just its two
        // bundled songs, all bundled and checked, and no alert is shown.
        assertEquals(3, Constants.getInstance().categories.size());
        for (Category category : Constants.getInstance().categories) {
            assertEquals(2, category.ringtones.size());
            for (Ringtone ringtone : category.ringtones) {
                assertTrue(ringtone.name, ringtone.fromApp && ringtone.checked);
            }
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // One onCreate leaves the stored create counter at 1.
        assertEquals(1, PreferencesManager.getInstance(app).getPref().getInt(app.getPackageName() + "_onCreateCounter", 0));
    }

    @Test
    public void categoriesFromTheServerFillTheGridAndAreCached() throws Exception {
        launch();
        RecyclerView grid = activity.findViewById(R.id.gridLayout);
        // After launch chimes has the server's display name and index and four songs: its two
        // bundled ones, then the web songs, the first of them at position 2.
        assertEquals(3, grid.getAdapter().getItemCount());
        Category chimes = Constants.getInstance().categories.get(0);
        assertEquals("Chimes", chimes.displayNameCategory);
        assertEquals(1, chimes.index);
        assertEquals(4, chimes.ringtones.size());
        Ringtone web = chimes.ringtones.get(2);
        assertEquals("HighChime", web.name);
        assertFalse(web.fromApp);
        assertTrue(web.path.endsWith("/sounds/chimes/HighChime.mp3"));
        // The raw server answer is kept in preferences under musicXmlKey for later offline starts.
        assertTrue(PreferencesManager.getInstance(app).getStringValue("musicXmlKey", "").contains("<category name=\"bells\""));
    }

    @Test
    public void oneCategoryShowsItsListAtOnceAndNoneShowsADialog() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Removing categories 1 and 2 after setup but before focus leaves one category, and focus
        // then opens its list at once: 4 songs plus one ad slot.
        Constants.getInstance().categories.subList(1, 3).clear();
        controller.windowFocusChanged(true);
        idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.listLayout).getVisibility());
        assertEquals(4, ((RecyclerView) controller.get().findViewById(R.id.listLayout)).getAdapter().getItemCount() - 1);
        assertTrue(Constants.isListDisplayed);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With every category removed, focus shows the alert checked below and hides the spinner.
        Constants.getInstance().categories.clear();
        controller.windowFocusChanged(true);
        idle();
        assertEquals("Nemate ni jednu kategoriju u settings.xml", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, controller.get().findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void tappingACategoryOpensItsListWithAnAdSlot() throws Exception {
        launch();
        // Tapping the icon at grid position 1 selects that category and shows the second screen at
        // x 0 with a header background; the list has 5 entries, songs at positions 0 and 4.
        RecyclerView list = openCategory(1);
        assertEquals(1, Constants.SELECTED_CATEGORY_POSITION);
        assertTrue(Constants.isListDisplayed);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secondScreenContainer).getVisibility());
        assertNotNull(activity.findViewById(R.id.header).getBackground());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Soft Tone", ((TextView) row(0).findViewById(R.id.textName)).getText().toString());
        assertEquals("SquareTone", ((TextView) row(4).findViewById(R.id.textName)).getText().toString());
        assertEquals(0f, activity.findViewById(R.id.secondScreenContainer).getX(), 0f);
    }

    @Test
    public void everyElevenRingtonesGetAnAdSlot() throws Exception {
        launch();
        Category tones = Constants.getInstance().categories.get(1);
        // Web songs are added to category 1 until it holds 12, before it is opened, so its list is
        // built from all 12.
        while (tones.ringtones.size() < 12) {
            tones.ringtones.add(new Ringtone("http://localhost/x.mp3", "Extra " + tones.ringtones.size()));
        }
        openCategory(1);
        // With 12 songs the list has 14 entries: ad slots at positions 2 and 13 and songs
        // everywhere else in order, so the twelfth song sits at 12.
        assertEquals(14, activity.mData.size());
        for (int i = 0; i < 14; i++) {
            assertEquals("row " + i, i != 2 && i != 13, activity.mData.get(i) instanceof Ringtone);
        }
        assertEquals(tones.ringtones.get(11), activity.mData.get(12));
    }

    @Test
    public void backGoesFromTheListToTheGridThenEndsTheApp() throws Exception {
        launch();
        openCategory(0);
        // The first back press closes the list and keeps the activity; the second finishes it.
        activity.onBackPressed();
        idle();
        assertFalse(Constants.isListDisplayed);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPolicyLinkTakesTextAndColourFromSettingsAndOpensTheUrl() throws Exception {
        // Text and colour of the link come from the settings, and a tap starts an ACTION_VIEW
        // intent for the configured address.
        launch();
        TextView link = activity.findViewById(R.id.privacyPolicyTextView);
        assertEquals("Privacy Policy", link.getText().toString());
        assertEquals(Color.WHITE, link.getCurrentTextColor());
        link.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/privacy", opened.getDataString());
    }

    @Test
    public void adCallbacksFillOrEmptyTheSlotsAndCloseTheScreens() throws Exception {
        launch();
        // With showLoadingAfterCMSRestart cleared, cmsStarted runs and the banner callback leaves
        // the adView container without children in this host.
        Constants.getInstance().putValue("showLoadingAfterCMSRestart", null);
        activity.cmsStarted();
        activity.bannerAvaiableForActionID(activity.getString(R.string.cms_banner));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adView)).getChildCount());
        openCategory(0);
        // Laying the list out reaches the slot at position 2, which holds an EmptyItem until the
        // native callback has run and 300 ms of looper time have passed, then a NativeAdItem.
        row(2);
        idle();
        assertTrue(activity.mData.get(2) instanceof MyListAdapter.EmptyItem);
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.mData.get(2) instanceof MyListAdapter.NativeAdItem);
        // A hidden back-button takeover closes the list; a hidden app-exit takeover finishes the
        // activity.
        activity.takeoverADhiddenForActionID(activity.getString(R.string.cms_back_button));
        assertFalse(Constants.isListDisplayed);
        activity.takeoverADhiddenForActionID(activity.getString(R.string.cms_app_exit));
        assertTrue(activity.isFinishing());
    }
}
