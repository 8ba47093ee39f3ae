/*
 * Supplies the eight speed-dial tiles, putting sponsored links from a remote JSON feed into slots
 * 2, 4, 6 and 7 when a remote config flag allows. getQuickLinks answers at once from a response
 * cached in shared preferences, falling back to the stored tiles. When the flag is on, it also
 * starts a background fetch. fetchRemote runs on its own thread and posts cacheAndDeliver to the
 * UI thread, which saves the response with a timestamp and can hand parsed links to a callback.
 * Main and popup mode use separate cache entries, and the context must be a MainActivity.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rensavik.sfbrowserl.InheritApplication;
import com.rensavik.sfbrowserl.MainActivity;
import com.rensavik.sfbrowserl.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLinksManager {

    private final SharedPreferences prefs;
    private final SpeedDialStore settings;
    private String uniqueId;
    private Context context;
    private boolean isPopup;
    private List<SpeedDialItem> items;
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private final boolean quickLinksEnabled;

    public QuickLinksManager(Context context, boolean isPopup) {
        // The XML defaults apply until fetched values are activated.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Fetched values are cached for 43200 seconds, twelve hours; the listener is tied to the
        // activity and activates them only on success.
        remoteConfig.fetch(43200).addOnCompleteListener((MainActivity) context, (Task<Void> task) -> onConfigFetched(task));

        // Read before the asynchronous fetch completes, so this instance uses the last activated
        // value or the XML default.
        this.quickLinksEnabled = remoteConfig.getBoolean("quick_links_enabled");

        this.context = context;
        this.isPopup = isPopup;
        settings = new SpeedDialStore();
        prefs = PreferenceManager.getDefaultSharedPreferences(InheritApplication.getContext());

        // Per-install id, generated once and persisted, then sent as the di parameter of each feed
        // request; it is the first 16 characters of a random UUID with the dashes removed.
        this.uniqueId = prefs.getString("unique_id", null);

        if (uniqueId == null) {
            this.uniqueId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("unique_id", uniqueId).apply();
        }

    }

    private void onConfigFetched(Task<Void> task) {

        if (task.isSuccessful()) {
            remoteConfig.activateFetched();
        }

    }

    /**
     * One task per default tile, using the same image URL pattern as SpeedDialStore's default
     * images; with a null callback deliverResult drops each result.
     */
    public void prefetchFavicons() {
        for (int i=0; i!=8; i++) {
            new FaviconLoadTask("https://favicons.example/server/default_favicons/ic_"+SpeedDialStore.defaultTitles[i].toLowerCase()+".png", null, null).execute();
        }
    }

    /**
     * Returns the stored tiles unchanged; loadItems always yields exactly eight.
     */
    private ArrayList<SpeedDialItem> loadDefaults() {

        ArrayList<SpeedDialItem> quickLinks = new ArrayList<>();

        items = settings.loadItems();

        for (int i=0; i!=8; i++) {
            quickLinks.add(items.get(i));
        }

        return quickLinks;
    }

    // Slots 2, 4, 6 and 7 are filled with remote quick links unless the user defined them.
    private ArrayList<SpeedDialItem> parseItems(JSONArray jsonArray) {

        ArrayList<SpeedDialItem> quickLinks = new ArrayList<>();
        items = settings.loadItems();

        List<SpeedDialItem> remoteLinks = new ArrayList<>();

        // remoteLinks and index both skip user-defined quick-link slots, so they advance in step. A
        // JSON error keeps whatever was parsed before it.
        int index = 0;

        try {
            // JSON entry i belongs to slot indices[i], e.g. entry 2 feeds slot 6.
            int[] indices = new int[] {2,4,6,7};

            for (int i=0; i!=4; i++) {
                // The same preference key SpeedDialStore loads into userDefined, so this skip
                // agrees with the one in the second loop.
                boolean userDefined = prefs.getBoolean("SPEED_USER_DEFINED" + indices[i], false);
                if (!userDefined) {
                    // Entries for user-defined slots are never read; with slot 4 user-defined,
                    // entries 0, 2 and 3 give links for slots 2, 6 and 7.
                    JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                    String url = jsonItem.getString("rurl");
                    String title = jsonItem.getString("brand");
                    String imgUrl = jsonItem.getString("iurl");
                    SpeedDialItem item = new SpeedDialItem(title, url, indices[i], "#FFFFFF", imgUrl, false);
                    remoteLinks.add(item);
                }
            }
        } catch (Exception e) {

        }

        // Continuing that example: slot 2 takes remoteLinks[0], slot 4 keeps its stored tile
        // without advancing index, slot 6 takes remoteLinks[1] and slot 7 takes remoteLinks[2].
        for (int i=0; i!=8; i++) {

            if (items.get(i).userDefined) {
                quickLinks.add(items.get(i));
            } else {

                if (i != 0 && i != 1 && i != 3 && i != 5) {

                    // Falls back to the stored tile when parsing stopped early; an error on entry
                    // 2 leaves two links, so slots 6 and 7 keep their stored tiles.
                    if (index >= remoteLinks.size() || remoteLinks.get(index) == null) {
                        quickLinks.add(items.get(i));
                    } else {
                        quickLinks.add(remoteLinks.get(index));
                    }

                    index++;
                } else {
                    quickLinks.add(items.get(i));
                }

            }

        }

        return quickLinks;
    }

    /**
     * The result reflects only what is cached now; the fetch started here updates the cache for a
     * later call.
     */
    public ArrayList<SpeedDialItem> getQuickLinks() {
        ArrayList<SpeedDialItem> quickLinks = null;

        // With the flag off, no request is made and the stored tiles are returned.
        if (!quickLinksEnabled) {
            return loadDefaults();
        }

        String cachedResp = null;
        long timeCreated = 0;

        if (isPopup) {
            cachedResp = prefs.getString("cached_quick_links_popup", null);
            timeCreated = prefs.getLong("time_cached_popup", 0);
        } else {
            cachedResp = prefs.getString("cached_quick_links", null);
            timeCreated = prefs.getLong("time_cached", 0);
        }

        // A cache older than 1,200,000 ms (twenty minutes), or absent with its timestamp at 0, is
        // not used, and the stored tiles are returned while the refresh runs.
        if (System.currentTimeMillis() - timeCreated >= 1200000L || cachedResp == null) {
            fetchQuickLinks(null, false);
            quickLinks = loadDefaults();
        } else {
            try {
                // Cached text that is not a JSON object with a data array throws here and ends in
                // the fallback below.
                JSONObject jsonObject = new JSONObject(cachedResp);
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                // A fresh cache still triggers a refresh, so every enabled call sends a request.
                fetchQuickLinks(null, false);

                return parseItems(jsonArray);
            } catch (Exception e) {
                fetchQuickLinks(null, false);
                return loadDefaults();
            }
        }

        return quickLinks;
    }

    /**
     * Returns at once. With deliver true and a callback, parsed links arrive later on the UI
     * thread; getQuickLinks passes no callback, so its calls only refresh the cache.
     */
    public void fetchQuickLinks(final FaviconCallback callback, final boolean deliver) {
        new Thread(()->{
            fetchRemote(deliver, callback);
        }).start();
    }

    private void fetchRemote(boolean deliver, FaviconCallback callback) {
        HttpURLConnection connection = null;
        StringBuffer response = new StringBuffer();
        URL url = null;

        try {
            // The two modes differ only in the source parameter; the id from the constructor is
            // appended as di.
            if (isPopup) {
                url = new URL("https://quicklinks.example/qlapi?o=PARTNER_ID&s=POPUP_SOURCE_ID&u=APP_ID&f=json&n=4&i=1&is=96x96&di=" + this.uniqueId + "&af=0");
            } else {
                url = new URL("https://quicklinks.example/qlapi?o=PARTNER_ID&s=SOURCE_ID&u=APP_ID&f=json&n=4&i=1&is=96x96&di=" + this.uniqueId + "&af=0");
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url");
        }

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(false);
            // Connect timeout of 4000 ms.
            connection.setConnectTimeout(4 * 1000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // Any status other than 200 becomes an IOException, which the catch below prints,
            // leaving the response empty.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined with no separator between them.
                    response.append(inputLine);
                }
                in.close();
            } else {
                throw new IOException("Post failed with error code " + responseCode);
            }
        } catch (final SocketTimeoutException ste) {
            loadDefaults();
        } catch (final Exception exception) {
            exception.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            // The response is cached and delivered on every path, even when the request failed.
            ((MainActivity)context).runOnUiThread(() -> cacheAndDeliver(response, deliver, callback));
        }

    }

    /**
     * Saves the response and the current time under the current mode's keys, even when the
     * response is empty, so a failed request still counts as fresh for twenty minutes.
     */
    private void cacheAndDeliver(StringBuffer resp, boolean deliver, FaviconCallback callback) {
        if (isPopup) {
            prefs.edit().putString("cached_quick_links_popup", resp.toString()).apply();
            prefs.edit().putLong("time_cached_popup", System.currentTimeMillis()).apply();
        } else {
            prefs.edit().putString("cached_quick_links", resp.toString()).apply();
            prefs.edit().putLong("time_cached", System.currentTimeMillis()).apply();
        }

        // After a main-mode write the manager stays in popup mode for all later calls and runs
        // getQuickLinks, discarding its result. When enabled, that starts the popup fetch, whose
        // own cacheAndDeliver does not repeat this step because isPopup is now true.
        if (!isPopup) {
            isPopup = true;
            getQuickLinks();
        }

        // Delivers only the remote links for slots that are not user-defined, each carrying its
        // slot in position; a JSON error or an exception from the callback skips delivery
        // silently.
        if (deliver && callback != null) {
            try {
                ArrayList<SpeedDialItem> quickLinks = new ArrayList<>();

                JSONObject jsonObject = new JSONObject(resp.toString());
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                final int[] indices = new int[] {2,4,6,7};

                for (int i = 0; i != 4; i++) {
                    boolean userDefined = prefs.getBoolean("SPEED_USER_DEFINED" + indices[i], false);
                    if (!userDefined) {
                        JSONObject jsonItem = (JSONObject)jsonArray.get(i);

                        String url = jsonItem.getString("rurl");
                        String title = jsonItem.getString("brand");
                        String imgUrl = jsonItem.getString("iurl");

                        SpeedDialItem item = new SpeedDialItem(title, url, indices[i], "#FFFFFF", imgUrl, false);
                        quickLinks.add(item);
                    }
                }

                callback.onQuickLinksLoaded(quickLinks);
            } catch (Exception e) {

            }
        }

    }


}
