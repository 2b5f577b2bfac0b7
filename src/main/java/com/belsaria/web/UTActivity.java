package com.belsaria.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.belsaria.common.ConfigManager;
import com.belsaria.common.FileStoreManager;
import com.belsaria.common.StoreManager;

/**
 * Base of the app's activities: holds the managers and the options menu, whose groups stay
 * hidden until an activity shows its own.
 */
public class UTActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    storeMgr = StoreManager.getInstance();
    configMgr = ConfigManager.getInstance();
    fileMgr = FileStoreManager.getInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.options, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.settings) {
      startActivity(new Intent(this, Settings.class));
    }
    return true;
  }

  // Members
  protected StoreManager storeMgr;
  protected ConfigManager configMgr;
  protected FileStoreManager fileMgr;
}
