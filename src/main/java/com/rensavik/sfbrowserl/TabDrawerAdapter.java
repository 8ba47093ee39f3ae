/*
 * Fills the tab drawer list by reading the tab count, each tab's tag and the selected index from
 * the hosting MainActivity, which it reaches by casting its stored context. Each row's open and
 * delete buttons carry the tab's tag, and their clicks pass that tag back to the activity to
 * select or close the tab.
 */
package com.rensavik.sfbrowserl;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class TabDrawerAdapter extends RecyclerView.Adapter<TabDrawerAdapter.TabViewHolder> {
    /**
     * This must be a MainActivity, because every callback casts it. It is set to null once the
     * adapter is detached.
     */
    private Context context;

    public TabDrawerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout v = (FrameLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.tab_drawer_item, parent, false);

        return new TabViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        final String tabTag = ((MainActivity) context).getTabTagAt(position);

        Button tabDrawer = holder.itemView.findViewById(R.id.tab_drawer_button);
        Button tabDrawerDelete = holder.itemView.findViewById(R.id.tab_drawer_delete);

        // Tagging both buttons lets the shared click handlers identify the tab from the clicked
        // view alone.
        tabDrawer.setTag(tabTag);
        tabDrawerDelete.setTag(tabTag);

        tabDrawer.setOnClickListener(this::onTabClicked);
        tabDrawerDelete.setOnClickListener(this::onTabDeleteClicked);

        // Both branches set a color because holders are reused. A row that was highlighted must be
        // reset when it is bound to a different tab.
        if (((MainActivity) context).getCurrentTabIndex() != position)
            tabDrawer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        else tabDrawer.setBackgroundColor(Color.parseColor("#f0f0f0"));
    }

    private void onTabClicked(View v) {
        ((MainActivity) context).selectTab(v.getTag().toString());
    }

    private void onTabDeleteClicked(View v) {
        ((MainActivity) context).closeTab(v.getTag().toString());
    }

    @Override
    public int getItemCount() {
        return ((MainActivity) context).getTabCount();
    }

    public static class TabViewHolder extends RecyclerView.ViewHolder {

        public TabViewHolder(FrameLayout itemView) {
            super(itemView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases the activity reference once no RecyclerView uses the adapter. Binding or
        // counting after this would have no context to read from.
        context = null;
    }
}
