package com.myapplication;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.myapplication.helpers.LoadingManager;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.PreferencesManager;
import com.sun.net.httpserver.HttpServer;

import categoryserver.CategoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: each test gets a fresh application (the app's singletons are
 * dropped, as in a new process), a player that knows every sound and fails as the device's does
 * when used in a wrong state, and the stand-in category server
 * of stubs/ on the port of url_custom_categories.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected Application app;
    protected HttpServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulls every static field of the class's own type, which is its instance, so getInstance
        // builds a new one bound to this test's application.
        for (Class<?> singleton : new Class<?>[]{PreferencesManager.class, MusicController.class, LoadingManager.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Every data source is reported as a 60 s sound that prepares with no delay, so any path
        // can be played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // EMULATE makes a call in a wrong state move the player to its error state, as on a
        // device, instead of failing the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The server uses the port of the app's own category url, so the app reaches it unchanged.
        server = CategoryServer.start(Uri.parse(app.getString(R.string.url_custom_categories)).getPort(), new File("stubs/server/sounds"));
    }

    @After
    public void tearDownHost() {
        server.stop(0);
    }

    /** Launches MainActivity as the launcher does, gives it focus and waits for the categories. */
    protected MainActivity launch() throws Exception {
        // setup() runs create, start, post-create and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        View spinner = activity.findViewById(R.id.progressBar);
        // Waits at most 500 × 20 ms of real time and returns even if the spinner never hides.
        for (int i = 0; i < 500 && spinner.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            idle();
        }
        return activity;
    }

    /** Runs the main looper for a second or more, until the app's background tasks have ended. */
    protected void idle() throws InterruptedException {
        // The pool behind AsyncTask shows whether copies and downloads are still running.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Runs at least 10 passes (1 s of looper time), then goes on while any task is active, up
        // to 300 passes in all.
        for (int i = 0; i < 10 || (tasks.getActiveCount() > 0 && i < 300); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A last idle runs what the final tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the category at this position of the grid with a tap on its icon. */
    protected RecyclerView openCategory(int position) throws Exception {
        RecyclerView grid = activity.findViewById(R.id.gridLayout);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.categoryImageView).performClick();
        idle();
        return activity.findViewById(R.id.listLayout);
    }

    /** The row of the open list at this position, laid out. */
    protected View row(int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.listLayout);
        // A fixed 320 × 2000 px layout creates the rows the tests look up. Without it, no view
        // holder is found.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
