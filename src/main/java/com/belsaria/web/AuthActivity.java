package com.belsaria.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.belsaria.common.CipherManager;
import com.belsaria.common.ClientStateManager;
import com.belsaria.common.ConnectionManager;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Abstract class to provide common overrides for any <code>Activity</code>
 * that will contain logged in user related data. The same should be extended
 * instead of just <code>Activity</code>.
 */
public abstract class AuthActivity extends UTActivity {

  /**
   * The logout listener is built before any error dialog can use it. The managers are set only
   * when logged in, and otherwise stay null until initAuthorizedManagers runs.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Inside the anonymous listener, this would refer to the listener, so the activity is captured
    // here.
    final AuthActivity activity = this;

    logoutListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        activity.logout();
      }
    };

    // if user is logged in then we should be able to init
    // the other stores
    if (Util.checkIfLoggedIn(storeMgr)) {
      initAuthorizedManagers();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Menu visibility
    menu.setGroupVisible(R.id.authenticated_menus, true);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for every item, so all selections count as handled.
    super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
      case R.id.downloads: {
        startActivity(new Intent(this, FileBrowser.class));
      }
        break;
      case R.id.add_torrent_url: {
        final EditText input = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AuthActivity activity = this;
        builder.setTitle("Add Torrent").setMessage("Please paste the URL of a torrent to add.")
            .setView(input).setPositiveButton("Add", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent i = new Intent(activity, AddData.class);
                String url = input.getText().toString();

                // The URL is built only to reject bad input. For example, "host/a.torrent" has no
                // protocol, so it throws and nothing is added.
                try {
                  new URL(url);
                } catch (MalformedURLException e) {
                  Util.popUp(String.format("Nothing added: %s", e.getMessage()));
                  return;
                }

                i.setData(Uri.parse(url));
                activity.startActivity(i);
              }
            }).setNegativeButton("Cancel", null);

        AlertDialog dlg = builder.create();
        dlg.show();
      }
        break;
      case R.id.logout: {
        // When not logged in, this item opens Login instead.
        if (Util.checkIfLoggedIn(storeMgr)) {
          logout();
        } else {
          startActivity(new Intent(this, Login.class));
        }
      }
        break;
    }

    return true;
  }

  /**
   * Initializes {@link CipherManager}, {@link ConnectionManager} and
   * {@link ClientStateManager}.
   */
  protected void initAuthorizedManagers() {
    // These must be setup; otherwise something
    // has gone badly wrong.
    try {
      cipherMgr = CipherManager.getInstance();
      connMgr = ConnectionManager.getInstance();
      stateMgr = ClientStateManager.getInstance();

      // Let's see if we can fetch a token.
      connMgr.fetchToken();
      Util.L.d("Initialized authorized managers.");
    } catch (UTException e) {
      AlertDialog dlg = getErrorDlgWithLogout(e.getMessage());

      // Without window focus the dialog is not shown and the error goes unreported.
      if (hasWindowFocus()) {
        dlg.show();
      }
    }
  }

  /**
   * Destroys any state currently contained by StoreManager,
   * {@link CipherManager}, {@link ConnectionManager} and
   * {@link ClientStateManager}. After the cleanup it also starts the
   * {@link Login} activity to allow users to enter new credentials.
   */
  public void logout() {
    // The store is cleared and then the server setting is written back. Reversing those two steps
    // would erase the server.
    finish();
    storeMgr.clear();
    storeMgr.putString("server", configMgr.getProperty("server"));
    cipherMgr.reset();
    connMgr.clear();
    stateMgr.clear();
    startActivity(new Intent(this, Login.class));
  }

  /**
   * Generates an {@link AlertDialog} with a Logout button. This dialog is NOT
   * cancelable and will start the {@link Login} activity on clicking Logout.
   * 
   * @param message
   *          the message to be displayed
   * @return an {@link AlertDialog} with a Logout button that will log the user
   *         out
   */
  public AlertDialog getErrorDlgWithLogout(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    // With setCancelable(false) only the buttons close the dialog; ClientDataView adds Retry as
    // the second.
    builder.setTitle("Error!").setCancelable(false).setIcon(Util.DLG_ICON_MAP.get(Util.DLG_MODE.AD_ERR))
        .setMessage(message).setPositiveButton("Logout", logoutListener);
    return builder.create();
  }

  // Members
  public DialogInterface.OnClickListener logoutListener;
  /**
   * These stay null until initAuthorizedManagers runs.
   */
  protected CipherManager cipherMgr;
  protected ConnectionManager connMgr;
  protected ClientStateManager stateMgr;
}
