/*
 * Stores browser history, bookmarks, open-tab sessions and blocked sites in one SQLite database
 * through SQLiteOpenHelper. Each public method opens a readable or writable handle, runs one query
 * or statement, copies the results into plain Java lists or primitives, and closes the handle
 * before returning, so no cursor outlives a call. Readers pick columns by index, so they depend on
 * the column order fixed in onCreate. The two recent-item methods return flat lists that
 * interleave two columns per row. Any change of schema version drops every table along with its
 * data.
 */
package com.rensavik.sfbrowserl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class BrowserDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Readers address columns by position, following the order in onCreate: history has title 0,
     * url 1, timestamp 2; bookmarks has url 0, title 1; sessions has tag 0, url 1; blocked sites
     * has id 0, url 1.
     */
    private final String historyTable = "table_history";
    private final String bookmarksTable = "table_bookmarks";
    private final String sessionsTable = "table_sessions";
    private final String blockedSitesTable = "table_blocked_sites";

    private final String titleColumn = "title";
    private final String urlColumn = "url";
    private final String timestampColumn = "timestamp";
    private final String idColumn = "id";
    private final String tagColumn = "tag";


    public BrowserDatabaseHelper() {
        // Takes the application-wide context from InheritApplication, so callers build an instance
        // with no arguments. Raising the version 15 makes existing installs run onUpgrade.
        super(InheritApplication.getContext(), "database", null, 15);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // url is the primary key, so history keeps one row per url, and addHistory's INSERT OR
        // REPLACE overwrites the title and timestamp of a revisited page.
        database.execSQL("CREATE TABLE " +
                historyTable + "(" +
                titleColumn + " TEXT," +
                urlColumn + " VARCHAR PRIMARY KEY," +
                timestampColumn + " TEXT" + ")");

        // url is the primary key here too, so a second bookmark for the same url conflicts instead
        // of adding a row.
        database.execSQL("CREATE TABLE " +
                bookmarksTable + "(" +
                urlColumn + " TEXT PRIMARY KEY," +
                titleColumn + " TEXT" + ")");

        // Keyed by tag, so each tab has at most one stored url.
        database.execSQL("CREATE TABLE " +
                sessionsTable + "(" +
                tagColumn + " TEXT PRIMARY KEY," +
                urlColumn + " TEXT" + ")");

        // Only id is unique; url has no constraint, so the same url can occur in several rows.
        database.execSQL("CREATE TABLE " +
                blockedSitesTable + "(" +
                idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                urlColumn + " TEXT" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // All four tables are dropped regardless of oldVersion and newVersion, then rebuilt empty,
        // so an upgrade discards all history, bookmarks, sessions and blocked sites.
        database.execSQL("DROP TABLE IF EXISTS " + historyTable);
        database.execSQL("DROP TABLE IF EXISTS " + bookmarksTable);
        database.execSQL("DROP TABLE IF EXISTS " + sessionsTable);
        database.execSQL("DROP TABLE IF EXISTS " + blockedSitesTable);
        onCreate(database);
    }


    public List<String> getRecentHistory() {
        List<String> recentItems = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The highest rowids come first. SQLite normally gives a new or replaced row a rowid above
        // the current maximum, so this yields at most 4 of the latest entries.
        Cursor cursor = db.rawQuery("SELECT * FROM " + historyTable + " ORDER BY _ROWID_ DESC LIMIT 4", null);

        if (cursor.moveToFirst()) {
            String title;
            String url;

            // Each row becomes two entries, title then url. For example, two rows give [title2,
            // url2, title1, url1], so callers read pairs at even and odd indices.
            do {
                title = cursor.getString(0);
                url = cursor.getString(1);

                recentItems.add(title);
                recentItems.add(url);
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return recentItems;
    }

    public List<String> getRecentBookmarks() {
        List<String> recentItems = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Works the same way as getRecentHistory but returns at most 3 rows. Each pair is url
        // first, then title, matching this table's column order.
        Cursor cursor = db.rawQuery("SELECT * FROM " + bookmarksTable + " ORDER BY _ROWID_ DESC LIMIT 3", null);

        if (cursor.moveToFirst()) {
            String url;
            String title;
            do {
                url = cursor.getString(0);
                title = cursor.getString(1);

                recentItems.add(url);
                recentItems.add(title);
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return recentItems;
    }

    public List<String> getBlockedSites() {
        List<String> userBlockedSites = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The trailing word is parsed as a table alias, so this selects every row and column.
        // Column 1 is the url because column 0 is the id.
        Cursor cursor = db.rawQuery("SELECT * FROM " + blockedSitesTable + " url", null);

        if (cursor.moveToFirst()) {
            do {
                userBlockedSites.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return userBlockedSites;
    }

    public void addBlockedSite(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        String statement = " VALUES(?)";
        // The id comes from AUTOINCREMENT and url is not unique, so REPLACE never meets a
        // conflict. Each call adds a row, even for a url already stored.
        db.execSQL("INSERT OR REPLACE INTO " + blockedSitesTable + " (" + urlColumn + ")" + statement, new Object[]{url});
        db.close();
    }

    public void removeBlockedSite(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row with that exact url, so duplicates from repeated adds are all removed
        // together.
        db.execSQL("DELETE FROM " + blockedSitesTable + " WHERE " + urlColumn + "= ?", new Object[]{url});
        db.close();
    }

    public boolean isBlockedSite(String url) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean isSiteBlocked;
        Cursor cursor = db.rawQuery("SELECT * FROM " + blockedSitesTable + " WHERE " + urlColumn + " =?", new String[]{url});
        // moveToFirst returns true only when at least one row matched the exact url string.
        isSiteBlocked = cursor.moveToFirst();
        cursor.close();
        db.close();

        return isSiteBlocked;
    }

    public List<String> getSessionUrls() {
        List<String> sessionUrls = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The trailing word is a table alias, so every row is returned; column 1 holds the url.
        Cursor cursor = db.rawQuery("SELECT * FROM " + sessionsTable + " url", null);

        if (cursor.moveToFirst()) {
            do {
                sessionUrls.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return sessionUrls;
    }

    public int getSessionCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // The row count equals the number of saved tabs, since there is one row per tag.
        Cursor cursor = db.rawQuery("SELECT  * FROM " + sessionsTable, null);
        int sessionCount = cursor.getCount();
        cursor.close();
        db.close();
        return sessionCount;
    }

    public void addSession(String tab, String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        String statement = " VALUES(?,?)";
        // tag is the primary key, so saving a tab again replaces its url instead of adding a
        // second row.
        db.execSQL("INSERT OR REPLACE INTO " + sessionsTable + " (" + tagColumn + ", " + urlColumn + ")" + statement, new Object[]{tab, url});
        db.close();
    }

    public void clearSessions() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + sessionsTable);
        db.close();
    }

    public void removeSession(String tab) {
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null tag into the text "null", so a null argument only deletes a
        // row stored under that text.
        db.delete(sessionsTable, tagColumn + "=?", new String[]{String.valueOf(tab)});
        db.close();
    }

    public void addBookmark(String url, String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(urlColumn, url);
        values.put(titleColumn, title);
        // insert reports a primary-key conflict by returning -1 rather than throwing, so
        // bookmarking an already stored url keeps its old title.
        db.insert(bookmarksTable, null, values);
        db.close();
    }

    public void removeBookmark(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + bookmarksTable + " WHERE " + urlColumn + "= ?", new Object[]{url});
        db.close();
    }

    public boolean isBookmarked(String url) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + bookmarksTable + " WHERE " + urlColumn + "  = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});
        boolean bookmarked = cursor.getCount() > 0;
        cursor.close();
        db.close();

        return bookmarked;
    }

    public List<String> getBookmarkUrls() {
        List<String> bookmarkUrls = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The trailing word is a table alias; column 0 of each row is the url.
        Cursor cursor = db.rawQuery("SELECT * FROM " + bookmarksTable + " url", null);

        if (cursor.moveToFirst()) {
            do {
                bookmarkUrls.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return bookmarkUrls;
    }

    public List<String> getBookmarkTitles() {
        List<String> bookmarkTitles = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The trailing word is a table alias; column 1 of each row is the title.
        Cursor cursor = db.rawQuery("SELECT * FROM " + bookmarksTable + " title", null);

        if (cursor.moveToFirst()) {
            do {
                bookmarkTitles.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return bookmarkTitles;
    }

    public String getBookmarkTitle(String url) {
        // Precondition: the url must be bookmarked. Only the title is selected, so after
        // moveToFirst the position is 0, and getString(0) reads the title. With no match there is
        // no row to read and getString throws.
        String selectQuery = "SELECT title FROM " + bookmarksTable + " WHERE " + urlColumn + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        String bookmarkTitle = cursor.getString(cursor.getPosition());
        cursor.close();
        db.close();

        return bookmarkTitle;
    }

    public int getBookmarkCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + bookmarksTable, null);
        int size = cursor.getCount();
        cursor.close();
        db.close();

        return size;
    }

    public List<String> getHistoryTitles() {
        List<String> historyTitles = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The trailing word is a table alias; column 0 is the title.
        Cursor cursor = db.rawQuery("SELECT * FROM " + historyTable + " title", null);

        if (cursor.moveToFirst()) {
            do {
                historyTitles.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return historyTitles;
    }

    public List<String> getHistoryUrls() {
        List<String> historyUrls = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The trailing word is a table alias; column 1 is the url.
        Cursor cursor = db.rawQuery("SELECT * FROM " + historyTable + " url", null);

        if (cursor.moveToFirst()) {
            do {
                historyUrls.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return historyUrls;
    }

    public List<String> getHistoryTimestamps() {
        List<String> historyDates = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The trailing word is a table alias; column 2 is the timestamp.
        Cursor cursor = db.rawQuery("SELECT * FROM " + historyTable + " timestamp", null);

        if (cursor.moveToFirst()) {
            do {
                historyDates.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }

        db.close();
        cursor.close();
        return historyDates;
    }

    public int getHistoryCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + historyTable, null);
        int size = cursor.getCount();
        cursor.close();
        db.close();

        return size;
    }

    public void removeHistory(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + historyTable + " WHERE " + urlColumn + " = ?", new Object[]{url});
        db.close();
    }

    public void addHistory(String title, String url, String timestamp) {
        // Any exception, including failure to open the database, is swallowed. A failed insert
        // therefore leaves history unchanged and raises no error.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("INSERT OR REPLACE INTO " + historyTable +
                    "(" + titleColumn + ", " + urlColumn + ", " + timestampColumn +
                    ")VALUES (?, ?, ?)", new Object[]{title, url, timestamp});
            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * Removes every row but keeps the table, unlike onUpgrade, which drops it.
     */
    public void clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + historyTable);
        db.close();
    }
}
