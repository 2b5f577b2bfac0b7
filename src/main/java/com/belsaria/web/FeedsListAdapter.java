/*
 * Shows the feeds in ClientStateManager.data.feeds with their item counts. A tap opens Feed with
 * the RSSFeed as an extra. A long press offers Remove or Update, which performFeedAction sends to
 * the client; a removal is also applied to the local data before the list redraws.
 */
package com.belsaria.web;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaria.common.ClientStateManager;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;
import com.belsaria.model.RSSFeed;

/* package */class FeedsListAdapter extends ArrayAdapter<RSSFeed> {
  public FeedsListAdapter(Context context, int textViewResourceId, ClientStateManager mgr) {
    // ArrayAdapter keeps this list itself, so its count follows changes made to
    // stateMgr.data.feeds in place.
    super(context, textViewResourceId, mgr.data.feeds);
    stateMgr = mgr;
  }

  public View getView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);

      convertView = vi.inflate(R.layout.feeds_item, null);
      FeedViewHolder holder = new FeedViewHolder();
      holder.name = convertView.findViewById(R.id.feeds_item_name);
      holder.count = convertView.findViewById(R.id.feeds_count);
      convertView.setTag(holder);
    }

    final RSSFeed feed = stateMgr.data.feeds.get(position);

    setupTextItem(feed, convertView);
    return convertView;
  }

  private void setupTextItem(final RSSFeed feed, View convertView) {
    FeedViewHolder holder = (FeedViewHolder) convertView.getTag();
    holder.name.setText(feed.name);
    // Shows how many items the feed holds.
    holder.count.setText(Integer.toString(feed.feedItems.size()));

    // update state
    ImageView iv = convertView.findViewById(R.id.feeds_item_state);
    iv.setImageResource(R.drawable.rss);

    convertView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent(v.getContext(), Feed.class);
        // Feed reads this back with getSerializable under the same key.
        i.putExtra("feed", feed);
        v.getContext().startActivity(i);
      }
    });

    final FeedsListAdapter adapter = this;

    convertView.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
        final String[] items = new String[] { "Remove", "Update" };

        Util.showListSelectDialog(v.getContext(), "Select Action", items, -1,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Builds the action from the chosen label: index 0 gives "rss-remove", index 1
                // gives "rss-update".
                String action = "rss-" + items[which].toLowerCase();
                adapter.performFeedAction(feed, action);
              }
            });
        // Consumed, so the normal click does not also open the feed.
        return true;
      }
    });
  }

  protected void performFeedAction(RSSFeed feed, String action) {
    try {
      action = action.toLowerCase();
      // If the client call throws, the local list is left as it was and only a warning is shown,
      // e.g. "Failed to rss-remove feed.".
      stateMgr.performFeedAction(feed, action);

      if (action.equals("rss-remove")) {
        // Only a removal changes local data here; the list redraws right after.
        stateMgr.data.removeFeed(feed);
      }

      notifyDataSetChanged();
    } catch (UTException e) {
      Util.showErrorDialog(getContext(), "Failed to " + action + " feed.", Util.DLG_MODE.AD_WARN);
    }
  }

  public static class FeedViewHolder {
    public TextView name = null;
    public TextView count = null;
  }

  // Members
  private ClientStateManager stateMgr;
}
