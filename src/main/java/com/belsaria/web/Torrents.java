/*
 * Lists torrents through a TorrentListAdapter. The list can be narrowed by an optional "filter"
 * intent extra, which also sets the title. onStart looks up the list and its "no torrents" text,
 * decides which one to show, and attaches the adapter. The sort menu reorders the adapter with the
 * chosen comparator and remembers the choice. onUpdateModel asks the adapter to redraw, and
 * onPostTaskDone checks the empty state again.
 */
package com.belsaria.web;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaria.common.Util;
import com.belsaria.model.TorrentListAdapter;
import com.belsaria.model.TorrentStructs;

public class Torrents extends ClientDataView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.torrents);
		Bundle extras = getIntent().getExtras();
		
		if(extras != null){
			// When there are no extras, filter stays null and is passed to the adapter that way.
			filter = getIntent().getExtras().getString("filter");
			setTitle(filter + " Torrents");		
		}
		else
		{
			setTitle("All Torrents");
		}
		tla = new TorrentListAdapter(this, R.layout.torrent_item, stateMgr, filter);
		
		// Sets a starting sorter so the sort dialog has an index to preselect. The field otherwise
		// starts as null.
		curSorter = TorrentStructs.SORTERS.DEFAULT;
	}	


	@Override
	public void onStart()
	{
		super.onStart();
		
		// The views are looked up only on the first start. Later starts reuse them.
		if(lv == null)
		{
			noTorrents = findViewById(R.id.no_torrents_txt);
			lv = findViewById(R.id.torrent_list);
		}
		setupListView();
		lv.setAdapter(tla);
	}

	@Override
	protected View getContentView() {
		return findViewById(R.id.torrents_page);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		menu.setGroupVisible(R.id.torrent_list_menus, true);
		onMenuDisplay(menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId())
		{		
			case R.id.torrent_sort:
				final Torrents torrents = this;
				// The dialog preselects the current sorter. The chosen position is mapped back to
				// a SORTERS value, whose comparator orders the adapter.
				Util.showListSelectDialog(this, "Sort By", TorrentStructs.SORTERS.getNames(), curSorter.index, new DialogInterface.OnClickListener() {
								
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						TorrentStructs.SORTERS sorter = TorrentStructs.SORTERS.getComparator(which);
						
						torrents.tla.sort(sorter.cmp);
						torrents.curSorter = sorter;
						torrents.tla.notifyDataSetChanged();	
						
					}
				});
		}
		
		// Returns true for every item, including ones this switch does not handle.
		return true;
	}
	
	TorrentListAdapter tla;
	

	@Override
	protected void onMenuDisplay(Menu menu) {		
		//do nothing by default
	}

	@Override
	protected void onPostTaskDone()
	{
		setupListView();
	}

	private TextView noTorrents = null;
	private ListView lv = null;
	
	private String filter = null;
	
	private TorrentStructs.SORTERS curSorter = null;

	@Override
	protected void onUpdateModel() {
		
		tla.notifyDataSetChanged();
	}

	private void setupListView()
	{
		lv.setItemsCanFocus(false);
		
		// Each branch shows one of the views and hides the other.
		if(tla.getCount() > 0)
		{
			if(lv.getVisibility() != View.VISIBLE)
			{
				lv.setVisibility(View.VISIBLE);
			}
			noTorrents.setVisibility(View.GONE);
		}
		else {
			noTorrents.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
	}
}
