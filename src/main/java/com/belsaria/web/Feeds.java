/*
 * Lists the client's RSS feeds from ClientStateManager's data, refreshed by ClientDataView's
 * polling. After every poll setupListView runs again, switching between the list and a no-feeds
 * message.
 */
package com.belsaria.web;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaria.common.ClientStateManager;

public class Feeds extends ClientDataView {

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feeds);
    // Fetched here because AuthActivity sets stateMgr only for a logged-in user, and the adapter
    // reads its feed list on construction.
    stateMgr = ClientStateManager.getInstance();
    fla = new FeedsListAdapter(this, R.layout.feeds_item, stateMgr);
    setTitle("Feeds");
  }

  @Override
  public void onStart() {
    super.onStart();
    setupListView();
  }

  protected View getContentView() {
    return findViewById(R.id.feeds_page);
  }

  protected void onMenuDisplay(Menu m) {

  }

  protected void onPostTaskDone() {
    setupListView();
  }

  protected void onUpdateModel() {
    fla.notifyDataSetChanged();
  }

  private void setupListView() {
    // The views are looked up and the adapter attached once, so polls keep the scroll position.
    if (lv == null) {
      lv = findViewById(R.id.feeds_list);
      noFeeds = findViewById(R.id.no_feeds_txt);
      lv.setAdapter(fla);
    }

    lv.setItemsCanFocus(false);

    // With zero feeds, e.g. after the last is removed, the empty list is hidden and the message is
    // shown instead.
    if (fla.getCount() == 0) {
      lv.setVisibility(View.GONE);
      noFeeds.setVisibility(View.VISIBLE);
    } else {
      lv.setVisibility(View.VISIBLE);
      noFeeds.setVisibility(View.GONE);
    }
  }

  // Members
  private ListView lv = null;
  private TextView noFeeds = null;
  private FeedsListAdapter fla;
}
