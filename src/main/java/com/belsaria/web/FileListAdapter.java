/*
 * Shows files with their name and size, formatted by Util.ByteUnit, and opens a file by name
 * through Util.viewFile when its row's action icon is tapped. Rows are recycled with a
 * FileViewHolder stored in the view tag.
 */
package com.belsaria.web;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaria.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/* package */class FileListAdapter extends ArrayAdapter<File> {
  public FileListAdapter(Context context, int textViewResourceId, File[] fs) {
    // Copied into an ArrayList because Arrays.asList is fixed-size, and ArrayAdapter's add or
    // remove on it would throw UnsupportedOperationException.
    super(context, textViewResourceId, new ArrayList<File>(Arrays.asList(fs)));
  }

  public View getView(int position, View convertView, ViewGroup parent) {

    FileViewHolder holder;

    if (convertView == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);

      convertView = vi.inflate(R.layout.downloads_item, null);
      holder = new FileViewHolder();
      holder.name = convertView.findViewById(R.id.download_item_name);
      holder.desc = convertView.findViewById(R.id.download_item_desc);
      holder.action = convertView.findViewById(R.id.download_item_action);
      convertView.setTag(holder);
    } else {
      holder = (FileViewHolder) convertView.getTag();
    }

    // Bind the row for this position, also when the view is recycled
    final FileListAdapter adapter = this;
    final File file = getItem(position);
    holder.name.setText(file.getName());
    holder.desc.setText(Util.ByteUnit.getVal(file.length(), ""));

    // Replaced on every bind, so a recycled row opens the file now at its position rather than the
    // one it showed before.
    holder.action.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Only the file name is passed, not its path.
        Util.viewFile(adapter.getContext(), file.getName());
      }
    });

    return convertView;
  }

  // ViewHolder pattern
  public static class FileViewHolder {
    public TextView name = null;
    public TextView desc = null;
    public ImageView action = null;
  }
}
