/*
 * Binds each RSSFeedItem to a row with its name and an action icon, reusing inflated rows through
 * a FeedItemViewHolder kept in the view tag. Items not in history show a plus icon whose click
 * marks the item, redraws the list and starts AddData with the item's URL. Items already in
 * history are grayed out with a complete icon.
 */
package com.belsaria.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaria.model.RSSFeedItem;

import java.util.List;

/* package */class FeedItemsListAdapter extends ArrayAdapter<RSSFeedItem> {

  public FeedItemsListAdapter(Context context, int textViewResourceId, List<RSSFeedItem> objects) {
    super(context, textViewResourceId, objects);
    // Same list instance given to ArrayAdapter, read by position in getView.
    state = objects;
  }

  public View getView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);

      convertView = vi.inflate(R.layout.feed_item, null);
      // Built only for a newly inflated row; recycled rows keep theirs in the tag.
      FeedItemViewHolder holder = new FeedItemViewHolder(convertView);
      convertView.setTag(holder);
    }

    final RSSFeedItem item = state.get(position);

    setupTextItem(item, convertView);
    return convertView;
  }

  private void setupTextItem(final RSSFeedItem item, View convertView) {
    FeedItemViewHolder holder = (FeedItemViewHolder) convertView.getTag();
    holder.name.setText(item.name);
    holder.action.setClickable(false);

    final FeedItemsListAdapter adapter = this;

    if (!item.inHistory) {
      holder.action.setImageResource(R.drawable.plus);
      holder.name.setTextColor(convertView.getResources().getColor(R.color.text));
      holder.action.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Marked before AddData starts, so the row turns gray and complete on the redraw whether
          // or not the add later succeeds.
          item.inHistory = true;
          adapter.notifyDataSetChanged();
          Intent i = new Intent(v.getContext(), AddData.class);
          i.setData(Uri.parse(item.url));
          v.getContext().startActivity(i);
        }
      });
    } else {
      holder.action.setImageResource(R.drawable.complete);
      holder.name.setTextColor(convertView.getResources().getColor(R.color.gray));
    }
  }

  // Members
  private List<RSSFeedItem> state;

  // ViewHolder pattern
  public static class FeedItemViewHolder {
    public TextView name = null;
    public ImageView action = null;

    FeedItemViewHolder(View view) {
      name = view.findViewById(R.id.feed_item_name);
      action = view.findViewById(R.id.feed_item_action);
    }
  }
}
