/*
 * Binds each file of one torrent to a row on the TorrentFiles screen and wires two buttons. The
 * action button either opens a local copy or starts downloading one, and the play button streams
 * the file from the client. The adapter is backed by the torrent's own files list, so rows follow
 * that list as Torrent merges into it. Download state is read per file: FileStoreManager reports
 * whether a local copy exists and downloadTask marks a download in progress. Together they decide
 * the icon, its visibility and whether a click does anything.
 */
package com.belsaria.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaria.common.AsyncTaskManager;
import com.belsaria.common.ConnectionManager;
import com.belsaria.common.FileDownloader;
import com.belsaria.common.FileStoreManager;
import com.belsaria.common.HttpUtils;
import com.belsaria.common.StoreManager;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;
import com.belsaria.web.R;
import com.belsaria.web.TorrentFiles;

public class TorrentFileListAdapter extends ArrayAdapter<TorrentFile> {

    private Torrent tor = null;

    /**
     * Gives t.files itself to ArrayAdapter, and getView reads from that same list by position.
     */
    public TorrentFileListAdapter(Context context, int textViewResourceId, Torrent t) {
        super(context, textViewResourceId, t.files);
        this.tor = t;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row has its views looked up once and kept in a holder in its tag. Recycled rows
        // reuse that holder, which setupTextItem relies on.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.torrent_file_item, null);
            
            TorrentFileViewHolder holder = new TorrentFileViewHolder();
            holder.name = convertView.findViewById(R.id.torrent_file_item_name);
            holder.desc = convertView.findViewById(R.id.torrent_file_item_desc);
            holder.action = convertView.findViewById(R.id.torrent_file_item_action);
            holder.play = convertView.findViewById(R.id.torrent_file_item_play);
            convertView.setTag( holder );
        }

        TorrentFile tf = tor.files.get(position);
        setupTextItem(tf, convertView);

        return convertView;
    }

    /**
     * With a local copy, the action shows the play icon and is hidden while a download task is
     * still set. Without one, it shows the copying icon, on the main background when the client
     * has the whole file and on the alternate background while the file is still incomplete.
     */
    private void setupTextItem(final TorrentFile tf, View convertView) {
        TorrentFileViewHolder holder = (TorrentFileViewHolder)convertView.getTag();
        holder.name.setText(tf.filename);
        holder.desc.setText(tf.getDescription());
        
        final ImageView action = convertView.findViewById(R.id.torrent_file_item_action);

        final FileStoreManager fileMgr = FileStoreManager.getInstance();
        convertView.findViewById(R.id.torrent_file_item_action).setVisibility(View.VISIBLE);
        if (fileMgr.hasBeenDownloaded( tf )) {
            action.setImageResource(R.drawable.play);
            holder.action.setBackgroundResource(R.drawable.main_button);
            if (tf.downloadTask != null) {
                convertView.findViewById(R.id.torrent_file_item_action).setVisibility(View.GONE);
            }
        }
        else {
            action.setImageResource(R.drawable.copying);
            if( tf.downloaded >= tf.size ) {
                holder.action.setBackgroundResource(R.drawable.main_button);
            }
            else {
                holder.action.setBackgroundResource(R.drawable.main_alt_button);    
            }
        }

        // The context must be the TorrentFiles activity, because the click adds download views to
        // its layout; any other context fails this cast.
        final TorrentFiles act = (TorrentFiles)this.getContext();
        // A click is wired only when the client holds the whole file and no download task is set
        // for it.
        if (tf.downloaded >= tf.size && tf.downloadTask == null) {
            final TorrentFileListAdapter adapter = this;
            holder.action.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    if (fileMgr.hasBeenDownloaded(tf)) {
                        Util.viewFile( v.getContext(), fileMgr.getDownloadedFilename(tf) );
                    }
                    else {
                        // With download_over_cellular at its default "false", downloading needs
                        // WiFi switched on. Without WiFi a warning appears and nothing starts.
                        String overCellular = StoreManager.getInstance().getString( "download_over_cellular", "false" );
                        if (overCellular.equals( "false" )) {
                            WifiManager wifi = (WifiManager)v.getContext().getSystemService(Context.WIFI_SERVICE);
                            if (!wifi.isWifiEnabled()) {
                                Util.showErrorDialog(v.getContext(), "Please enable WiFi to download file.", Util.DLG_MODE.AD_WARN);
                                return;
                            }
                        }
                        FileDownloader.DownloadViewHolder holder = FileDownloader.setupDownloadHolder(act, tf);
                        FileDownloader fd = new FileDownloader(tf, holder, adapter);
                        AsyncTaskManager.Task task = new AsyncTaskManager.Task(fd, holder.listener);
                        // Keeping the task on the file means later rebinds drop the click
                        // listener, and once a local copy exists they hide the button, for as long
                        // as downloadTask stays set.
                        tf.downloadTask = task;
                        task.execute();
                        LinearLayout layout = act.findViewById(R.id.torrent_file_downloads);
                        FileDownloader.addDownload(layout, holder);
                    }
                }
            } );
        }
        else {
            // A recycled row must not keep the listener bound to its previous file.
            holder.action.setOnClickListener( null );
        }

        // The play button appears only when the stored streaming flag is true and the file
        // qualifies. Otherwise it is hidden, so a recycled row never shows a stale button.
        if (StoreManager.getInstance().getBoolean( "streaming", false )) {
            setupStreaming( tf, holder, act );
        }
        else {
            holder.play.setVisibility( View.GONE );
        }
        
    }

    /**
     * A file qualifies when TorrentFile.isPlayable holds. The click builds a URL from the stored
     * stream_url_base plus a query carrying the torrent's sid, the file's index, the user name and
     * the GUID cookie. It then asks the system to view that URL with the file's MIME type.
     */
    private void setupStreaming( final TorrentFile tf, TorrentFileViewHolder holder, final TorrentFiles act ) {
        if (tf.isPlayable()) {
            final ConnectionManager connMgr = ConnectionManager.getInstance();
            final StoreManager storeMgr = StoreManager.getInstance();
            holder.play.setVisibility( View.VISIBLE );
            holder.play.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                    try {
                        String[][] urlParams = new String[][] {
                            { "sid", tf.tor.sid },
                            { "file", "" + tf.index },
                            { "service", "STREAMING" },
                            { "qos", "0" },
                            { "username", storeMgr.getString( "username", "" ) },
                            { "GUID", connMgr.getCookieValue("GUID") }
                        };
                        Uri uri = Uri.parse( storeMgr.getString( "stream_url_base", "" ) + "?" + HttpUtils.arrayToQueryString( urlParams ) );
                        Intent intent = new Intent( Intent.ACTION_VIEW );
                        intent.setDataAndType( uri, FileStoreManager.getInstance().getMimeType( tf.filename ) );
                        // the query holds the user name and session cookie, so leave it out of the log
                        Util.L.d( "PLAYING: " + uri.buildUpon().clearQuery().build().toString() );
                        act.startActivity( intent );
                    }
                    catch( UTException e ) {
                        Util.popUp( e.getMessage() );
                    }
                    catch( ActivityNotFoundException e ) {
                        Util.popUp( "Cannot stream this type of media. Please download it." );
                    }
                }
            } );
        }
        else {
            holder.play.setVisibility( View.GONE );
        }
        
    }

    public static class TorrentFileViewHolder {
        public TextView name = null;
        public TextView desc = null;
        public ImageView play = null;
        public ImageView action = null;
    }
}
