package com.rensavik.sfbrowserl;

import java.util.List;

/**
 * Storage operations for history, bookmarks and site lists. HistoryStoreImpl maps each method onto
 * one BrowserDatabaseHelper call.
 */
public interface HistoryStore {

    List<String> getHistoryUrls();

    List<String> getHistoryTitles();

    void addHistoryEntry(String title, String url);

    void removeHistoryUrl(String url);

    void clearHistory();

    int getHistorySize();

    List<String> getRecentUrls();

    boolean containsUrl(String url);

    void updateHistoryEntry(String title, String url);

    int getVisitCount();

    List<String> getFavoriteUrls();

    List<String> getFavoriteTitles();

    void removeEntry(String url);

    void trimHistory();

    void deleteUrl(String url);

    int getFavoriteCount();

    List<String> getBlockedUrls();

    List<String> getPendingUrls();

    List<String> getSavedUrls();
}
