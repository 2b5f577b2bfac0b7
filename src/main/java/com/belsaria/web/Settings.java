/*
 * Preferences screen backed by the app's named store. onCreate points the preference manager at
 * that store, writes defaults from the settings XML and inflates the screen. It then removes the
 * streaming section unless it is enabled, shows the package version, gives the update interval a
 * range validator and gives save_password a post-change handler.
 */
package com.belsaria.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.belsaria.common.SettingsChangeManager;
import com.belsaria.common.StoreManager;

public class Settings extends PreferenceActivity {
    private StoreManager store = StoreManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the named store instead of the default one.
        getPreferenceManager().setSharedPreferencesName(StoreManager.storeName);
        // The final true re-reads every default from the XML on each call, while values already
        // stored are left unchanged.
        PreferenceManager.setDefaultValues(getApplicationContext(), StoreManager.storeName, Context.MODE_PRIVATE, R.xml.settings, true);
        addPreferencesFromResource(R.xml.settings);
        showHideSettings();
        setVersionInfo();
        setupValidators();
		setupPostChangeHandlers();
    }

    private void setVersionInfo(){
        PreferenceScreen pref = (PreferenceScreen) getPreferenceScreen().findPreference("app_version");
        // Stays as the summary if the package lookup fails.
        String ver = "development";
        try {
            ver = getPackageManager().getPackageInfo("com.belsaria.web", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        pref.setSummary(ver);
    }

    private void showHideSettings(){
        boolean showSettings = store.getBoolean("show_streaming_opt", false);
        if(!showSettings) {
            getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("streaming"));
        }
    }

    private void setupValidators() {
        SettingsChangeManager chgMgr = SettingsChangeManager.getInstance();

        // The bounds come from stored minimum and maximum values, and each is 0 when absent.
        chgMgr.registerValidator(this, "update_interval", 
                new SettingsChangeManager.IntValidator(
                        store.getInt("min_update_interval", 0), 
                        store.getInt("max_update_interval", 0), 
                        false));
    }

    private void setupPostChangeHandlers() {
	    SettingsChangeManager chgMgr = SettingsChangeManager.getInstance();
	
	    chgMgr.registerHandler(this, "save_password", new SettingsChangeManager.SavePasswordPostChangeHandler());
	}
}
