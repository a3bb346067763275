/*
 * Shared app state kept in two forms: static fields that any class reads and writes directly, and
 * a single lazily built instance that holds a string key/value map plus category and song lists.
 * getInstance creates that instance on its first call and returns the same one afterwards.
 */
package com.myapplication.helpers;

import com.myapplication.models.Category;

import java.util.ArrayList;
import java.util.HashMap;

public class Constants {
    public static boolean haveAssetsCategories = false;
    public static boolean multiCategory = false;
    public static String categoryName = "";
    public static String topImg = "";
    public static String categoriesUrl = "";
    /**
     * Starts at -1, which comes before every valid list position.
     */
    public static int SELECTED_CATEGORY_POSITION = -1;
    /**
     * MusicController.play starts playback only while this is true.
     */
    public static boolean isListDisplayed = false;

    public static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;
    public static final int REQUEST_WRITE_SETTINGS_CODE = 103;

    public static String URL = "";

    HashMap<String, String> settings = new HashMap<>();

    private static Constants ourInstance;

    public static Constants getInstance() {
        if (ourInstance == null) {
            ourInstance = new Constants();
        }
        return ourInstance;
    }

    private Constants() {
    }

    /**
     * Returns true once the map accepts the pair; a repeated key replaces the earlier value.
     */
    public boolean putValue(String key, String value) {
        boolean status = false;
        try {
            settings.put(key, value);
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public String getValue(String key) {
        return settings.get(key);
    }


    public ArrayList<Category> categories = new ArrayList<>();
    public ArrayList<String> songsFromApp = new ArrayList<>();
}
