/*
 * Declares the store for tab sessions keyed by tag, for bookmarks with a URL and title, and for
 * browsing history read back as separate lists of titles, URLs and timestamps. Each kind has its
 * own counts, lookups and removals, and recent history and bookmarks can be listed.
 */
package com.rensavik.sfbrowserl;

import java.util.List;

public interface HistoryStore {

    List<String> getRecentHistory();

    List<String> getRecentBookmarks();

    void addSession(String tag, String url);

    void removeSession(String tag);

    void clearSessions();

    int getSessionCount();

    List<String> getSessionUrls();

    boolean isBookmarked(String url);

    void addBookmark(String url, String title);

    int getBookmarkCount();

    List<String> getBookmarkUrls();

    List<String> getBookmarkTitles();

    void removeBookmark(String url);

    void clearHistory();

    void removeHistory(String url);

    int getHistoryCount();

    List<String> getHistoryTitles();

    List<String> getHistoryUrls();

    List<String> getHistoryTimestamps();
}
