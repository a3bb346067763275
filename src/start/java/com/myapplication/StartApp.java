/*
 * Runs the whole app in Robolectric from a plain main method, which runs the one test through
 * JUnit, prints each failure's trace and exits with 0 or 1. The test binds the category server to
 * the port named in url_custom_categories, builds and focuses MainActivity, runs the main looper
 * until the progress bar is gone, prints every category with its songs and draws the window into a
 * PNG. The server is stopped in a finally block, so a failing step still frees the port.
 */
package com.myapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.myapplication.helpers.Constants;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;
import categoryserver.CategoryServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its Android host: starts the category server of stubs/ on
 * the port of url_custom_categories, launches MainActivity as the launcher would, gives it window
 * focus, waits for the categories, prints what the screen shows and saves it to
 * target/screenshot.png. Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The exit code lets a shell or build step see whether the test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Only the port of this address is used, so the app's own category request reaches the
        // local server.
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_custom_categories));
        HttpServer server = CategoryServer.start(url.getPort(), new File("stubs/server/sounds"));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.windowFocusChanged(true);
            MainActivity activity = controller.get();
            View spinner = activity.findViewById(R.id.progressBar);
            // At most 300 rounds 50 ms apart, about 15 seconds of real time; each idle runs the
            // work posted to the main thread, such as results of background tasks.
            for (int i = 0; i < 300 && spinner.getVisibility() != View.GONE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // lets the loading overlay close and the grid's icons load
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            RecyclerView grid = activity.findViewById(R.id.gridLayout);
            System.out.println(grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null
                    ? "Grid of " + grid.getAdapter().getItemCount() + " categories:" : "List:");
            for (Category category : Constants.getInstance().categories) {
                System.out.println("  " + category.nameCategory + " (" + category.displayNameCategory + ")");
                for (Ringtone ringtone : category.ringtones) {
                    // Bundled songs are marked as such; web songs also show their path.
                    System.out.println("    " + ringtone.name + (ringtone.fromApp ? "  [bundled]" : "  [web] " + ringtone.path));
                }
            }
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; with the NATIVE graphics mode the
            // canvas holds the pixels actually drawn.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/screenshot.png");
            // The target folder must already exist; try-with-resources closes the file even if
            // compressing fails.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
        } finally {
            server.stop(0);
        }
    }
}
