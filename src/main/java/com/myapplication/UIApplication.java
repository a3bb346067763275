package com.myapplication;

import android.app.Application;

/**
 * The app's Application; keeps its display density so that sizes in dp can be turned into pixels
 * from anywhere.
 */
public class UIApplication extends Application {

    /**
     * Stays 1 until onCreate runs, so a call made earlier returns dp unchanged.
     */
    private static float density = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Example: 16 dp at density 2.0 gives 32 px.
     */
    public static float convertDpToPixel(float dp) {
        return dp * density;
    }
}
