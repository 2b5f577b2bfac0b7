/*
 * Polls the client for its state and passes each result to subclass hooks. runUpdate posts an
 * AsyncTaskManager.Task on the subclass's content view after a delay. runTask fetches
 * stateMgr.list(), and onTaskDone applies a 200 response, shows logout/retry dialogs for error
 * statuses, then schedules the next poll. stopUpdate and curTask are shared by onStart, onStop,
 * the pause toggle and the Retry button to start, stop and restart this chain.
 */
package com.belsaria.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belsaria.common.AsyncTaskManager;
import com.belsaria.common.HttpUtils;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;

import java.net.HttpURLConnection;

/**
 * Abstract class to provide common overrides for any <code>Activity</code>
 * that will contain live updated content from the uTorrent client.
 */
public abstract class ClientDataView extends AuthActivity implements AsyncTaskManager.Taskable {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final ClientDataView view = this;

    // Set as the Retry button of the dialog built by showErrorDialogWithLogoutRetry.
    retryListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // runUpdate does nothing while stopUpdate is set. The poll already scheduled is
        // dropped, so that only one polling chain runs.
        view.stopUpdate = false;
        if (view.curTask != null) {
          view.curTask.cancel(true);
        }
        view.runUpdate(0L);
      }
    };
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Menu visibility
    menu.setGroupVisible(R.id.client_data_menus, true);
    onMenuDisplay(menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
    case R.id.toggle_update:
      toggle_update(item);
      break;
    }

    return true;
  }

  public String getName() {
    return getClass().getName();
  }

  @Override
  public void onStart() {
    super.onStart();
    stopUpdate = false;
    runUpdate(0L);
  }

  @Override
  public void onStop() {
    super.onStop();

    // Cancels the pending poll so none runs while the activity is stopped; onStart begins a new
    // chain.
    if (curTask != null) {
      curTask.cancel(true);
      curTask = null;
    }
  }

  public void onTaskStart() throws UTException {
    // Can be overridden
  }

  public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {
    // Fetch the current client state
    return stateMgr.list();
  }

  public void onTaskDone(Util.Result res) throws UTException {
    // A null result or an unhandled status such as 500 goes straight to rescheduling; 400 is only
    // logged.
    if (res != null) {
      if (res.status == HttpURLConnection.HTTP_OK) {
        // runTask returned stateMgr.list(), so the result is an HttpUtils.Response.
        stateMgr.update((HttpUtils.Response) res);
        onUpdateModel();
      } else if (res.status == HttpURLConnection.HTTP_BAD_REQUEST) {
        Util.L.d("400 ERROR: " + res.body);
      } else if (res.status == HttpURLConnection.HTTP_NOT_FOUND) {
        showErrorDialogWithLogoutRetry("Client appears to have disconnected. "
            + "Please logout and try again.");
      } else if ((res.status == HttpURLConnection.HTTP_UNAUTHORIZED) || (res.status == HttpURLConnection.HTTP_FORBIDDEN)) {
        showErrorDialogWithLogoutRetry("Invalid credentials. " + "Please logout and try again.");
      } else if (res.status < 0) {
        showErrorDialogWithLogoutRetry("Connection problem. " + "Please logout and try again.");
      }
    }

    // The chain continues even after an error dialog; with update_interval "15" the next poll runs
    // 15000 ms later.
    onPostTaskDone();
    curTask = null;
    runUpdate(getUpdateDelay());
  }

  public void onTaskCancelled() {
    // Nothing to do for NOW!
  }

  public void onTaskError(UTException err) {
    ++errCount;

    Util.L.d("Error Count: " + errCount);

    // errCount is reset only here. With a token set and the default interval, a first error
    // retries after 7500 ms; the second shows the dialog and returns without rescheduling, leaving
    // Retry or onStart to resume polling.
    if (!connMgr.isTokenSet() || (errCount == 2)) {
      // cancel any ongoing tasks
      errCount = 0;

      if (curTask != null) {
        curTask.cancel(true);
      }

      showErrorDialogWithLogoutRetry(err.getMessage());
      return;
    }

    runUpdate(getUpdateDelay() / 2L);
  }

  private long getUpdateDelay() {
    // Interval setting in seconds, default "15", giving 15 * 1000 = 15000 ms; a non-numeric value
    // makes Integer.parseInt throw NumberFormatException.
    return Integer.parseInt(storeMgr.getString("update_interval", "15")) * 1000;
  }

  private void runUpdate(long delay) {
    if (!stopUpdate) {
      Util.L.d("Running update in " + delay);
      // curTask always names the latest posted task, the one that onStop, the toggle and Retry
      // cancel.
      curTask = new AsyncTaskManager.Task(this);
      getContentView().postDelayed(curTask, delay);
    }
  }

  protected void toggle_update(MenuItem item) {
    if (stopUpdate) {
      item.setTitle(R.string.pause_update_label);
      stopUpdate = false;
      Util.L.d("Restarting update");
      runUpdate(0L);
    } else {
      item.setTitle(R.string.unpause_update_label);
      Util.L.d("Stopping update");
      stopUpdate = true;

      if (curTask != null) {
        curTask.cancel(true);
      }
    }
  }

  public void showErrorDialogWithLogoutRetry(String message) {
    AlertDialog dlg = getErrorDlgWithLogout(message);
    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Retry", retryListener);

    if (hasWindowFocus()) {
      dlg.show();
    }
  }

  protected abstract void onMenuDisplay(Menu m);

  /**
   * Runs after every finished poll, whatever its status, before the next one is scheduled.
   */
  protected abstract void onPostTaskDone();

  /**
   * Runs only after a 200 response has been applied to stateMgr.
   */
  protected abstract void onUpdateModel();

  /**
   * Its message queue runs the delayed poll tasks.
   */
  protected abstract View getContentView();

  // Members
  protected DialogInterface.OnClickListener retryListener;
  protected boolean stopUpdate = false;
  private AsyncTaskManager.Task curTask = null;
  protected int errCount = 0;
}
