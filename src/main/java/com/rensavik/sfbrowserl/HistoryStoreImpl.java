/*
 * Implements HistoryStore on top of a single BrowserDatabaseHelper that each instance creates for
 * itself. The only method with logic of its own is addSession, which refuses to save the app's
 * local no-connection and blocked-site pages as a session URL. The class also offers history
 * insertion and a blocked-site list of strings that can be read, added to, removed from and
 * checked.
 */
package com.rensavik.sfbrowserl;

import java.util.List;

/**
 * Each method forwards to the BrowserDatabaseHelper call of the same name.
 */
public class HistoryStoreImpl implements HistoryStore {

    /**
     * Each HistoryStoreImpl makes its own helper, and every call on an instance goes to that
     * helper.
     */
    private final BrowserDatabaseHelper store;

    public HistoryStoreImpl() {
        store = new BrowserDatabaseHelper();
    }

    @Override
    public List<String> getRecentHistory() {
        return store.getRecentHistory();
    }

    @Override
    public List<String> getRecentBookmarks() {
        return store.getRecentBookmarks();
    }

    @Override
    public void addSession(String tag, String url) {
        // The check is an exact string match, so url must not be null. Any other spelling of these
        // two pages, such as one carrying a query, is still saved.
        if (!url.equals("file:///android_asset/noconnection.html") && !url.equals("file:///android_asset/site_blocked.html")) {
            store.addSession(tag, url);
        }
    }

    @Override
    public void removeSession(String tag) {
        store.removeSession(tag);
    }

    @Override
    public void clearSessions() {
        store.clearSessions();
    }

    @Override
    public int getSessionCount() {
        return store.getSessionCount();
    }

    @Override
    public List<String> getSessionUrls() {
        return store.getSessionUrls();
    }

    @Override
    public boolean isBookmarked(String url) {
        return store.isBookmarked(url);
    }

    @Override
    public void addBookmark(String url, String title) {
        store.addBookmark(url, title);
    }

    @Override
    public int getBookmarkCount() {
        return store.getBookmarkCount();
    }

    @Override
    public List<String> getBookmarkUrls() {
        return store.getBookmarkUrls();
    }

    @Override
    public List<String> getBookmarkTitles() {
        return store.getBookmarkTitles();
    }

    @Override
    public void removeBookmark(String url) {
        store.removeBookmark(url);
    }

    @Override
    public int getHistoryCount() {
        return store.getHistoryCount();
    }

    @Override
    public List<String> getHistoryTitles() {
        return store.getHistoryTitles();
    }

    @Override
    public List<String> getHistoryUrls() {
        return store.getHistoryUrls();
    }

    @Override
    public List<String> getHistoryTimestamps() {
        return store.getHistoryTimestamps();
    }

    @Override
    public void clearHistory() {
        store.clearHistory();
    }

    @Override
    public void removeHistory(String url) {
        store.removeHistory(url);
    }

    /**
     * The methods from here on are not part of HistoryStore, so callers need the concrete type.
     * After addHistory they work on the blocked-site list.
     */
    public void addHistory(String title, String url, String timestamp) {
        // The timestamp is passed on as the caller's string; no formatting is done here.
        store.addHistory(title, url, timestamp);
    }

    public List<String> getBlockedSites() {
        return store.getBlockedSites();
    }

    public void addBlockedSite(String url) {
        store.addBlockedSite(url);
    }

    public void removeBlockedSite(String url) {
        store.removeBlockedSite(url);
    }

    public boolean isBlockedSite(String url) {
        // Whatever matching rules apply to blocked URLs are the helper's; nothing is normalized
        // here.
        return store.isBlockedSite(url);
    }
}
