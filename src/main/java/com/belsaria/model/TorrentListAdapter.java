/*
 * Lists the torrents under one label as rows, each showing a tinted status icon, name, short
 * transfer description, ETA and progress bar, and each opening the torrent's detail screen on tap.
 * The row count and each row's torrent are read from the shared ClientStateManager data by label
 * and position, not from the list given to ArrayAdapter. Rows therefore reflect that data whenever
 * they are rebuilt.
 */
package com.belsaria.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaria.common.ClientStateManager;
import com.belsaria.common.Util;
import com.belsaria.web.R;
import com.belsaria.web.TorrentView;

public class TorrentListAdapter extends ArrayAdapter<Torrent> {

    public ClientStateManager stateMgr = null;
    /**
     * This is the label the list is filtered by, used both for counting rows and for fetching each
     * row's torrent.
     */
    public String label = null;
    public Drawable progressDoneDrawable = null;

    public TorrentListAdapter(Context context, int textViewResourceId,
            ClientStateManager state, String filter ) {
        super(context, textViewResourceId, state.data.getTorrentList(filter));
        this.stateMgr = state;
        this.label = filter;
        this.progressDoneDrawable = getContext().getResources().getDrawable(R.drawable.progress_done);
    }
        
    /**
     * Overrides the array's count so it agrees with getLabelledTorrent in getView.
     */
    public int getCount() {
        return this.stateMgr.data.getLabelCount(this.label);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Torrent tor = this.stateMgr.data.getLabelledTorrent(this.label, position);

        // Every call inflates a fresh row and ignores convertView, so rows are never recycled and
        // nothing set below needs resetting.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.torrent_item, null);
        
        TorrentViewHolder holder = new TorrentViewHolder( v );
        v.setTag( holder );

        setupTextItem(tor, v);

        return v;
    }

    private void setupTextItem(final Torrent tor, View convertView) {
        TorrentViewHolder holder = (TorrentViewHolder)convertView.getTag();
        
        final TorrentStructs.DRAWABLE_STATUS torStatus = tor.getDisplayStatus();
        holder.state.setImageResource(torStatus.res);
        
        holder.name.setText(tor.name);
        holder.details.setText( tor.getShortDescription() );
        holder.eta.setText( tor.getETA() );

        Util.tintImage( getContext(), tor.getDisplayColor(), holder.state );
        holder.progress.setProgress( tor.progress );

        // Progress is in thousandths, so a finished torrent hides its transfer details row.
        if (tor.progress >= 1000) {
            convertView.findViewById( R.id.torrent_item_xfer_details ).setVisibility( View.GONE );
        }
        
        convertView.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent( view.getContext(), TorrentView.class );
                // The detail screen receives the torrent only as its hash, under the extra key
                // "hash".
                i.putExtra( "hash", tor.hash );
                view.getContext().startActivity( i );
            }
        });
        
    }

    public static class TorrentViewHolder {
        ImageView state = null;
        TextView name = null;
        TextView details = null;
        ProgressBar progress = null;
        TextView eta = null;
        
        TorrentViewHolder( View view ) {
            this.state = view.findViewById(R.id.torrent_item_state);
            this.name = view.findViewById(R.id.torrent_item_name);
            this.details = view.findViewById(R.id.torrent_item_details);
            this.progress = view.findViewById(R.id.torrent_item_progress);
            this.eta = view.findViewById(R.id.torrent_item_eta);
        }
    }
}
