/*
 * Lists a SearchEngineStore's engines as radio-button rows and keeps the choice in step with
 * storage. reload pulls the list and turns the stored URL into a row index. getView draws each row
 * and tags it with its position; a click reads that tag, saves the engine's URL back to the store
 * and redraws so one radio is checked. selectedIndex is the single piece of selection state read
 * by getView and its accessibility delegates.
 */
package com.rensavik.sfbrowserl.settings.searchengine;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rensavik.sfbrowserl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of search engines that also manages the selection and stores the selected engine's URL.
 */
public class SearchEngineAdapter extends BaseAdapter implements View.OnClickListener {

  private List<SearchEngineStore.SearchEngine> engines = new ArrayList<SearchEngineStore.SearchEngine>();
  private Context context;
  private SearchEngineStore engineStore;
  private int selectedIndex;
  private LayoutInflater inflater;

  public SearchEngineAdapter(Context context, SearchEngineStore engineStore) {
    this.context = context;
    this.engineStore = engineStore;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Returns the last index whose search URL equals url, or 0 when none matches, so an unknown or
   * null URL shows the first engine as selected; with the store's list, the Bing URL gives 2.
   */
  private int indexOfUrl(String url) {
    int index = 0;
    for (int i = 0; i != engines.size(); i++) {
      if (engines.get(i).searchUrl.equals(url)) {
        index = i;
      }
    }

    return index;
  }

  public void reload() {
    loadEngines();
    // Engines are loaded first because indexOfUrl searches the current list.
    selectedIndex = indexOfUrl(engineStore.getSelectedUrl());
  }

  private void loadEngines() {
    engines = engineStore.getEngines();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // A null list counts as zero rows instead of throwing.
    int count = 0;

    if (engines != null) {
      count += engines.size();
    }

    return count;
  }

  @Override
  public Object getItem(int position) {
    // Positions at or past the end give null, which getView casts and uses, so it depends on
    // positions staying below getCount.
    if (position < engines.size()) {
      return engines.get(position);
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View v, ViewGroup parent) {
    // Recycled rows are rebound, so every field below is set on each call to clear values left
    // from another position.
    if (v == null) {
      v = inflater.inflate(R.layout.search_engine, null);
    }

    // The whole row is the click target; its tag carries the position onClick needs.
    v.setOnClickListener(this);
    v.setTag(position);

    final boolean selected = (position == selectedIndex);
    RadioButton rb = v.findViewById(R.id.radiobutton);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      rb.setBackgroundResource(0);

    rb.setChecked(selected);

    TextView name = v.findViewById(R.id.name);
    final SearchEngineStore.SearchEngine engine = (SearchEngineStore.SearchEngine) getItem(position);

    name.setText(engine.name);

    TextView url = v.findViewById(R.id.url);
    url.setText(engine.domain);
    // Rows with no domain hide the second text line rather than leave an empty gap.
    if (TextUtils.isEmpty(engine.domain)) {
      url.setVisibility(View.GONE);
    } else {
      url.setVisibility(View.VISIBLE);
    }

    // The radio button is hidden from accessibility services; the name view below reports the
    // checked state instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      rb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    // selected is captured when the row is bound, so the delegate reports the state from the last
    // draw; the redraw after a click rebinds rows and refreshes it.
    name.setAccessibilityDelegate(
        new View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityEvent(
              View host, AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(host, event);
            event.setChecked(selected);
          }

          @Override
          public void onInitializeAccessibilityNodeInfo(
              View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setCheckable(true);
            info.setChecked(selected);
          }
        });

    return v;
  }

  @Override
  public void onClick(View v) {
    // Views without a position tag are ignored.
    if (v.getTag() == null)
      return;

    final int position = (Integer) v.getTag();
    selectEngine(position);
  }

  private String getUrlAt(int position) {
    if (position < engines.size()) {
      return engines.get(position).searchUrl;
    }

    return null;
  }

  /**
   * An out-of-range position stores null as the URL; the redraw then moves the check mark to the
   * new row.
   */
  private void selectEngine(int position) {
    selectedIndex = position;
    engineStore.setSelectedUrl(getUrlAt(selectedIndex));

    notifyDataSetChanged();
  }

}
