/*
 * Sends the URI this activity was started with to the client as a torrent file, an RSS feed or a
 * plain URL, then closes. onStart sends the user to Main when there is no URI and to Login when
 * not logged in. Otherwise it starts an AsyncTaskManager.Task with this activity as its Taskable:
 * onTaskStart shows a progress dialog, runTask makes the request through stateMgr, and each ending
 * callback dismisses the dialog through reset and finishes the activity.
 */
package com.belsaria.web;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belsaria.common.AsyncTaskManager;
import com.belsaria.common.ConnectionException;
import com.belsaria.common.HttpUtils;
import com.belsaria.common.StoreManager;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;

import java.net.HttpURLConnection;

public class AddData extends AuthActivity implements AsyncTaskManager.Taskable {

  /**
   * Request code for the Login activity started from onStart when no one is logged in.
   */
  private static final int LOGIN_RET_CODE = 10;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_data);
  }

  @Override
  public void onStart() {
    super.onStart();

    // With no data URI, Main is opened instead and nothing is added.
    if(getIntent().getData() == null){
      startActivity(new Intent(this, Main.class));
      finish();
      return;
    }

    StoreManager store = StoreManager.getInstance();

    if(!Util.checkIfLoggedIn(store)){
      Intent loginAct = new Intent(this, Login.class);
      loginAct.putExtra("doReturn", 1);
      startActivityForResult(loginAct, LOGIN_RET_CODE);
    }else{
      new AsyncTaskManager.Task(this).execute();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (resultCode) {
    default:
      Util.L.d("Oh fucking crap!!");
      break;
    // Only a successful return from Login goes on to run the add task.
    case RESULT_OK:
      new AsyncTaskManager.Task(this).execute();
      break;
    }
  }

  public String getName() {
    return AddData.class.getName();
  }

  public void onTaskStart() throws UTException {
    Uri url = getIntent().getData();
    String type = getIntent().getType();
    String title = "Please wait.";

    if (url.getScheme().equals("file")) {
      title = "Adding torrent.\n" + title;
    } else if (url.toString().endsWith("rss") || (type != null && type.endsWith("xml"))) {
      title = "Adding feed.\n" + title;
    } else {
      title = "Adding URL.\n" + title;
    }

    dlg = ProgressDialog.show(this, "", title, true);
  }

  public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {
    Util.L.d("Adding DATA: " + getIntent().getData());

    // Called again here because AuthActivity.onCreate sets up stateMgr only when already logged
    // in, which is not the case after a trip through Login.
    initAuthorizedManagers();
    Uri url = getIntent().getData();
    String type = getIntent().getType();
    HttpUtils.Response res = null;

    if (url.getScheme().equals("file")) {
      res = stateMgr.addFile(url);
    } else if (url.toString().endsWith("rss") || (type != null && type.endsWith("xml"))) {
      res = stateMgr.addRSS(url);
    } else {
      res = stateMgr.addURL(url);
    }

    return res;
  }

  public void onTaskDone(Util.Result result) throws UTException {
    reset();

    // Only 200 closes quietly; 401 gets a re-login message, and any other status is thrown with
    // its message, e.g. "500 Internal Server Error".
    if (result.status == HttpURLConnection.HTTP_OK) {
      finish();
    } else if (result.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
      throw new ConnectionException("Your credentials expired. Please login again.");
    } else {
      throw new ConnectionException(result.status + " " + result.msg);
    }
  }

  public void onTaskError(UTException err) {
    reset();
    Util.showErrorDialog(this, err.getMessage(), Util.DLG_MODE.AD_ERR);
    finish();
  }

  public void onTaskCancelled() {
    reset();
    finish();
  }

  /**
   * Called from every ending callback; the null check covers endings where onTaskStart never
   * created the dialog.
   */
  private void reset() {
    if (dlg != null && dlg.isShowing()) {
      dlg.dismiss();
    }
  }

  // Members
  private ProgressDialog dlg = null;
}
