/*
 * Shows the search engine settings screen. It themes and inflates the layout, sets up the action
 * bar with an up arrow and title, then connects a new SearchEngineStore through a
 * SearchEngineAdapter to the list. Pressing up closes the screen.
 */
package com.rensavik.sfbrowserl.settings.searchengine;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.rensavik.sfbrowserl.R;

public class SearchEngineActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView so the layout is inflated with it.
    setTheme(R.style.SideActivityTheme);
    setContentView(R.layout.activity_search_engine);

    // The action bar can be missing under some themes; any exception here is swallowed so the list
    // still loads.
    try {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(getResources().getString(R.string.search_engine_settings));
    } catch (Exception e) {
    }

    SearchEngineStore searchEngineStore = new SearchEngineStore();
    SearchEngineAdapter searchEngineAdapter = new SearchEngineAdapter(this, searchEngineStore);

    ((ListView) findViewById(R.id.search_engine_list)).setAdapter(searchEngineAdapter);
    // Without reload the adapter has no engines and no selection, so the list shows nothing.
    searchEngineAdapter.reload();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

}
