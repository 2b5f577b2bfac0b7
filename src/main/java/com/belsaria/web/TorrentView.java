/*
 * Shows the details of one torrent, looked up by the "hash" intent extra, and lets the user open
 * its file list, start or stop it, or remove it. onCreate sets the layout before building
 * TorrentViewHolder and calling setupView, because both look their widgets up in that layout.
 * setupView fills the state icon, progress bar, buttons and text fields from tor. After a start or
 * stop, only the icon and the buttons are drawn again.
 */
package com.belsaria.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaria.common.UTException;
import com.belsaria.common.Util;
import com.belsaria.model.Torrent;
import com.belsaria.model.TorrentStructs;

public class TorrentView extends AuthActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.torrent);
		
		// The hash names the torrent for the lookup below and is passed on to TorrentFiles when
		// the file list is opened.
		String hash = this.getIntent().getExtras().getString("hash");
		
		//refresh the torrent
		tor = stateMgr.data.getTorrent(hash);
		
		setTitle(tor.name);
		
		holder = new TorrentViewHolder(this);
		
		setupView();
	}	

	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
			// The title and the files button both open the file list.
			case R.id.torrent_title:
			case R.id.files_btn:
				Intent i = new Intent(this, TorrentFiles.class);
				i.putExtra("hash", tor.hash);
				
				startActivity(i);
				break;
			case R.id.quick_action_btn:
				
				String s;
				// The action is the opposite of the current quick status: a STOPPED torrent is
				// started, and any other status is stopped. This matches the image that
				// setupButtons puts on the button.
				if(tor.getQuickStatus() == TorrentStructs.QUICK_STATUS.STOPPED)
				{
					s = "start";
				}
				else
				{
					s = "stop";
				}
				try {
					stateMgr.performTorrentAction(tor, s);
				
					// These run only if the action did not throw. They read tor's quick status
					// again to redraw the state icon and the button image.
					setupTorrentState();
					setupButtons();
				} catch (UTException e) {
					
					// The action word is reused in the message, so it reads for example "Failed to
					// stop torrent".
					Util.showErrorDialog(this, "Failed to " +s+" torrent", Util.DLG_MODE.AD_WARN);
					return;
				}				
				break;
			case R.id.tor_delete_btn:
				// The dialog listener below is an anonymous class. It reaches the activity's
				// fields through this final reference.
				final TorrentView activity = this;
				Util.showConfirmDialog(this, "", "Remove torrent", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						try {
							dialog.dismiss();
							// The removal is sent only after the user confirms. On success the
							// activity closes, because it has nothing left to show.
							activity.stateMgr.performTorrentAction(activity.tor, "removetorrent");
							Util.popUp("Deleted torrent");
							activity.finish();
						} catch (UTException e) {
							Util.showErrorDialog(activity, "Failed to remove torrent", Util.DLG_MODE.AD_WARN);
						}
						
					}
				});
				break;
			
		}
	}


	/**
	 * Caches the detail TextViews so that setupDetails can fill them. It must be built after
	 * setContentView, or the lookups find nothing.
	 */
	public static class TorrentViewHolder
	{
		TextView name;
		TextView eta;
		TextView status;
		TextView dls;
		TextView uls;
		TextView peers;
		TextView seeds;
		TextView size;
		TextView dl;
		TextView ul;
		TextView rem;
		TextView ratio;
		
		public TorrentViewHolder(TorrentView act)
		{
			name = act.findViewById(R.id.torrent_name);
			eta = act.findViewById(R.id.tor_prop_eta);
			status = act.findViewById(R.id.tor_prop_status);
			dls = act.findViewById(R.id.tor_prop_dls);
			uls = act.findViewById(R.id.tor_prop_uls);
			peers = act.findViewById(R.id.tor_prop_peers);
			seeds = act.findViewById(R.id.tor_prop_seeds);
			size = act.findViewById(R.id.tor_prop_size);
			dl = act.findViewById(R.id.tor_prop_dl);
			ul = act.findViewById(R.id.tor_prop_ul);
			rem = act.findViewById(R.id.tor_prop_rem);
			ratio = act.findViewById(R.id.tor_prop_ratio);
		}

	}
	


	private Torrent tor;
	private ProgressBar progress;
	private TorrentViewHolder holder;
	
	private void setupView()
	{	
		setupTorrentState();
		setupTorrentProgress();
		setupButtons();
		setupDetails();		
	}


	private void setupDetails() {
		
		holder.name.setText(tor.name);
		holder.status.setText(tor.getQuickStatus().name);
		holder.ratio.setText(tor.getRatio());
		holder.eta.setText(tor.getETA());
		holder.dls.setText(tor.getDownloadSpeed());
		holder.uls.setText(tor.getUploadSpeed());
		holder.peers.setText(String.format("%d of %d", tor.connectedPeers, tor.peersInSwarm));
		holder.seeds.setText(String.format("%d of %d", tor.connectedSeeds, tor.seedsInSwarm));
		holder.size.setText(tor.getSize());
		holder.dl.setText(tor.getDownloaded());
		holder.ul.setText(tor.getUploaded());
		holder.rem.setText(tor.getRemaining());		
	}

	private void setupTorrentProgress() {
		progress = findViewById(R.id.torrent_progress);
		
		// A progress value of 1000 or more hides the bar. The value is still set below, so a
		// torrent at 500 keeps a visible bar set to 500.
		if(tor.progress >=1000)
			progress.setVisibility(View.GONE);
		
		progress.setProgress(tor.progress);		
	}


	private void setupTorrentState() {
		ImageView state = findViewById(R.id.torrent_state);
		// Both the icon and its tint come from the torrent, so the marker reflects its current
		// status.
		state.setImageResource(tor.getStatusMarker());
		
		Util.tintImage(this, tor.getDisplayColor(), state);
		
	}


	private void setupButtons() {
		
		findViewById(R.id.torrent_title).setOnClickListener(this);
		ImageButton files_btn = findViewById(R.id.files_btn);
		files_btn.setOnClickListener(this);
		
		ImageButton act_btn = findViewById(R.id.quick_action_btn);
		
		TorrentStructs.QUICK_STATUS res = tor.getQuickStatus();
		// The button shows the start image only when the torrent is STOPPED. Every other quick
		// status shows the paused image.
		act_btn.setImageResource(res == TorrentStructs.QUICK_STATUS.STOPPED ? R.drawable.start : R.drawable.paused);
		act_btn.setOnClickListener(this);
		
		ImageButton del_btn = findViewById(R.id.tor_delete_btn);		
		del_btn.setOnClickListener(this);
		
	}	
}
