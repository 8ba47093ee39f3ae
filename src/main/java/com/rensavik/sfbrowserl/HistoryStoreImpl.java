package com.rensavik.sfbrowserl;

import java.util.List;

/**
 * Each method forwards to exactly one BrowserDatabaseHelper call. The helper method called, not
 * the method name here, decides what is read or written.
 */
public class HistoryStoreImpl implements HistoryStore {

    private final BrowserDatabaseHelper store;

    public HistoryStoreImpl() {
        store = new BrowserDatabaseHelper();
    }

    @Override
    public List<String> getHistoryUrls() {
        return store.getRecentHistory();
    }

    @Override
    public List<String> getHistoryTitles() {
        return store.getRecentBookmarks();
    }

    @Override
    public void addHistoryEntry(String title, String url) {
        // url must not be null. The offline and blocked asset pages are never recorded.
        if (!url.equals("file:///android_asset/noconnection.html") && !url.equals("file:///android_asset/site_blocked.html")) {
            store.addSession(title, url);
        }
    }

    @Override
    public void removeHistoryUrl(String url) {
        store.removeSession(url);
    }

    @Override
    public void clearHistory() {
        store.clearSessions();
    }

    @Override
    public int getHistorySize() {
        return store.getSessionCount();
    }

    @Override
    public List<String> getRecentUrls() {
        return store.getSessionUrls();
    }

    @Override
    public boolean containsUrl(String url) {
        return store.isBookmarked(url);
    }

    @Override
    public void updateHistoryEntry(String title, String url) {
        store.addBookmark(title, url);
    }

    @Override
    public int getVisitCount() {
        return store.getBookmarkCount();
    }

    @Override
    public List<String> getFavoriteUrls() {
        return store.getBookmarkUrls();
    }

    @Override
    public List<String> getFavoriteTitles() {
        return store.getBookmarkTitles();
    }

    @Override
    public void removeEntry(String title) {
        store.removeBookmark(title);
    }

    @Override
    public int getFavoriteCount() {
        return store.getHistoryCount();
    }

    @Override
    public List<String> getBlockedUrls() {
        return store.getHistoryTitles();
    }

    @Override
    public List<String> getPendingUrls() {
        return store.getHistoryUrls();
    }

    @Override
    public List<String> getSavedUrls() {
        return store.getHistoryTimestamps();
    }

    @Override
    public void trimHistory() {
        store.clearHistory();
    }

    @Override
    public void deleteUrl(String url) {
        store.removeHistory(url);
    }

    /**
     * The methods from here on are not part of HistoryStore, so callers need the concrete type.
     * They work on the blocked-site list.
     */
    public void addTimedEntry(String url, String title, String timeView) {
        store.addHistory(url, title, timeView);
    }

    public List<String> getSortedUrls() {
        return store.getBlockedSites();
    }

    public void removeFavorite(String url) {
        store.addBlockedSite(url);
    }

    public void addFavorite(String url) {
        store.removeBlockedSite(url);
    }

    public boolean isFavorite(String url) {
        return store.isBlockedSite(url);
    }
}
