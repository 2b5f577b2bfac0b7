/*
 * Shows the items of one RSS feed, received as the serializable "feed" extra, in a list backed by
 * FeedItemsListAdapter. Polling comes from ClientDataView; a successful poll only tells the
 * adapter to redraw the same deserialized item list.
 */
package com.belsaria.web;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.belsaria.model.RSSFeed;
import com.belsaria.model.RSSFeedItem;

import java.util.List;

public class Feed extends ClientDataView {

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feed);
    // Expects the "feed" extra that FeedsListAdapter puts on its click intent.
    feed = (RSSFeed) getIntent().getExtras().getSerializable("feed");

    List<RSSFeedItem> items = feed.feedItems;
    fla = new FeedItemsListAdapter(this, R.layout.feed_item, items);
    setTitle("Feeds | " + feed.name);
    setupListView();
  }

  private void setupListView() {
    lv = findViewById(R.id.feed_item_list);
    lv.setItemsCanFocus(false);
    lv.setAdapter(fla);
  }

  protected View getContentView() {
    return findViewById(R.id.feeds_page);
  }

  protected void onMenuDisplay(Menu m) {

  }

  protected void onPostTaskDone() {

  }

  protected void onUpdateModel() {
    fla.notifyDataSetChanged();
  }

  // Members
  private ListView lv;
  private RSSFeed feed;
  private FeedItemsListAdapter fla;
}
