/*
 * Reads the eight speed-dial tiles from the default shared preferences, with one key per field and
 * slot, filling any missing value from the built-in defaults. loadItems gathers the values into
 * parallel arrays, and buildItems turns them into items in slot order.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rensavik.sfbrowserl.InheritApplication;

import java.util.ArrayList;
import java.util.List;

public class SpeedDialStore {


    /**
     * Each key gets the slot number 0 to 7 appended, e.g. SPEED_DIAL_TITLE3 for the fourth slot.
     */
    private final String titleKey = "SPEED_DIAL_TITLE", urlKey = "SPEED_DIAL_URL", positionKey = "SPEED_DIAL_POSITION",
            colorKey = "SPEED_DIAL_COLOR", imageUrlKey = "SPEED_DIAL_IMG_URL", userDefinedKey = "SPEED_USER_DEFINED";
    /**
     * The default arrays are indexed by slot and need at least eight entries, since loadItems
     * reads indices 0 to 7.
     */
    public static final String[] defaultUrls = {"https://google.com/", "https://msn.com/", "https://imdb.com/",
            "https://wikipedia.org/", "https://amzn.to/2vNk3WR/", "https://youtube.com/", "https://reddit.com/", "https://facebook.com/"};
    public static final String[] defaultTitles = {"Google", "MSN", "IMDb", "Wikipedia", "Amazon", "YouTube", "Reddit", "Facebook"};
    public static final String[] defaultColors = {"#4796F8", "#2C3033", "#E3AC3C", "#FFFFFF", "#FFFFFF", "#CF3427", "#FF4401", "#3B5998"};
    private SharedPreferences prefs;

    public SpeedDialStore() {
        prefs = PreferenceManager.getDefaultSharedPreferences(InheritApplication.getContext());
    }

    public List<SpeedDialItem> loadItems() {

        // Fetches the preferences again if the field is null.
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(InheritApplication.getContext());

        List<SpeedDialItem> items = new ArrayList<>();

        String[] titles = new String[8];
        String[] urls = new String[8];
        int[] position = new int[8];
        String[] colors = new String[8];
        String[] images = new String[8];
        boolean[] userDefined = new boolean[8];

        for (int i=0; i!=8; i++) {
            titles[i] = prefs.getString(titleKey + i, defaultTitles[i]);
            urls[i] = prefs.getString(urlKey + i, defaultUrls[i]);
            // Position defaults to the slot index.
            position[i] = prefs.getInt(positionKey + i, i);
            colors[i] = prefs.getString(colorKey + i, defaultColors[i]);
            // The default image URL is built from the lower-cased default title, the same pattern
            // prefetchFavicons downloads.
            images[i] = prefs.getString(imageUrlKey+ i, "https://favicons.example/server/default_favicons/ic_"+defaultTitles[i].toLowerCase()+".png");
            // Tiles count as not user-defined unless the flag was saved.
            userDefined[i] = prefs.getBoolean(userDefinedKey + i, false);

        }

        items.addAll(buildItems(titles, urls, position, colors, images, userDefined));

        return items;
    }

    /**
     * Makes one item per entry of titles, so the other arrays must be at least as long.
     */
    private static List<SpeedDialItem> buildItems(String[] titles, String[] urls, int[] position, String[] colors, String[] images, boolean[] userDefined) {
        List<SpeedDialItem> items = new ArrayList<>(titles.length);

        for (int i = 0; i < titles.length; i++) {
            items.add(new SpeedDialItem(titles[i], urls[i], position[i], colors[i], images[i], userDefined[i]));
        }

        return items;
    }

}
