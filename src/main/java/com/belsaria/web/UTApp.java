/*
 * Creates the app-wide managers in a fixed order before any activity runs. The store comes first,
 * then configuration and the file store, then the cipher and connection managers. A failure
 * loading configuration or the file store is only logged, so startup continues. Activities later
 * fetch the managers through their getInstance methods.
 */
package com.belsaria.web;

import android.app.Application;
import android.os.Build;

import com.belsaria.common.CipherManager;
import com.belsaria.common.ConfigManager;
import com.belsaria.common.ConnectionManager;
import com.belsaria.common.FileStoreManager;
import com.belsaria.common.StoreManager;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;

/**
 * The application: creates the managers in the order their constructors need them.
 */
public class UTApp extends Application {

  private static UTApp _instance = null;

  public PhoneInfo pi;

  public static UTApp getInstance() {
    return _instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned first, so getInstance returns this object from here on and returns null before
    // onCreate. Running onCreate again replaces it.
    _instance = this;
    pi = new PhoneInfo();

    StoreManager.createInstance(this);
    try {
      ConfigManager.createInstance(this);
      FileStoreManager.createInstance(this);
    } catch (UTException e) {
      // If ConfigManager.createInstance throws, FileStoreManager.createInstance is skipped. Either
      // way the error is only logged, and the cipher and connection managers are still created.
      Util.L.e("Failed to load the configuration or the file store.", e);
    }
    CipherManager.createInstance();
    ConnectionManager.createInstance();
  }

  /**
   * Describes the device; smallString is sent as X-BT-DeviceInfo.
   */
  public static class PhoneInfo {
    /**
     * Built once per PhoneInfo from the Build constants, in the form "MANUFACTURER MODEL; Android
     * RELEASE".
     */
    public final String smallString = Build.MANUFACTURER + " " + Build.MODEL + "; Android "
        + Build.VERSION.RELEASE;
  }
}
