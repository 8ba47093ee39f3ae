/*
 * Holds a fixed in-memory list of four search engines and persists the user's choice as a URL
 * string in the default SharedPreferences under "selected_search_engine". The choice is kept by
 * URL, not index, so the adapter maps it back to a row; with nothing saved, Google's URL is
 * returned.
 */
package com.rensavik.sfbrowserl.settings.searchengine;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rensavik.sfbrowserl.InheritApplication;

import java.util.ArrayList;

public class SearchEngineStore {

  /**
   * A non-static inner class, so each instance belongs to a SearchEngineStore; its fields are
   * final and set once.
   */
  public class SearchEngine {
    public final String domain;
    public final String searchUrl;
    public final String name;

    public SearchEngine(String domain, String searchUrl, String name) {
      this.domain = domain;
      this.searchUrl = searchUrl;
      this.name = name;
    }
  }

  /**
   * An anonymous ArrayList subclass fills itself in its initializer; this order is the display
   * order, and index 0 is the adapter's fallback selection.
   */
  private ArrayList<SearchEngine> engines = new ArrayList<SearchEngine>() {{
      add(new SearchEngine("google.com", "https://google.com/search?q=", "Google"));
      add(new SearchEngine("yahoo.com", "https://search.yahoo.com/search?p=", "Yahoo!"));
      add(new SearchEngine("bing.com", "https://bing.com/search?q=", "Bing"));
      add(new SearchEngine("duckduckgo.com", "https://duckduckgo.com/?q=", "DuckDuckGo"));
    }
  };
  private SharedPreferences preferences;

  public SearchEngineStore() {
    preferences = PreferenceManager.getDefaultSharedPreferences(InheritApplication.getContext());
  }

  /**
   * @return The list of search engines
   */
  public ArrayList<SearchEngine> getEngines() {
    // Returns the field itself, so callers changing the list change this store's engines.
    return engines;
  }

  /**
   * @return The current selected search engine URL
   */
  public String getSelectedUrl() {
    // Fetches preferences again only if they are unset; the constructor normally sets them
    // already.
    if (preferences == null)
      preferences = PreferenceManager.getDefaultSharedPreferences(InheritApplication.getContext());

    // The default equals the Google entry's search URL, so with no saved choice Google is
    // selected.
    return preferences.getString("selected_search_engine", "https://google.com/search?q=");
  }

  /**
   * Sets the currently selected search engine using its URL
   *
   * @param url search engine's URL to save
   */
  public void setSelectedUrl(String url) {
    if (preferences == null)
      preferences = PreferenceManager.getDefaultSharedPreferences(InheritApplication.getContext());

    // apply writes to disk in the background but updates the in-memory preferences at once, so a
    // following getSelectedUrl sees the new value.
    preferences.edit().putString("selected_search_engine", url).apply();
  }

}
