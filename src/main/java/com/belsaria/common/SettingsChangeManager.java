/*
 * Routes Android preference changes through validators and post-change handlers keyed by
 * preference. Registering either one stores it under that key and makes the single shared instance
 * the preference's change listener. When a value changes, a validator for the key decides whether
 * to accept it and shows its exception message in a warning dialog when it asks to. Only a key
 * without a validator runs a handler, and the change is accepted if the handler completes.
 */
package com.belsaria.common;

import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.HashMap;

public class SettingsChangeManager implements Preference.OnPreferenceChangeListener {	
	private static SettingsChangeManager _instance = null;
	private HashMap<String, Validator> _validatorMap = new HashMap<String, Validator>();
	private HashMap<String, PostChangeHandler> _handlerMap = new HashMap<String, PostChangeHandler>();
	
	public static SettingsChangeManager getInstance() {
		if (_instance == null)
			_instance = new SettingsChangeManager();
		return _instance;
	}
	
	private SettingsChangeManager() {}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object val) {
		Validator validator = _validatorMap.get(pref.getKey());
		PostChangeHandler handler = _handlerMap.get(pref.getKey());
		if (validator != null) {
			try {
				return validator.validate(val.toString());
			} catch (UTException e) {
				if (validator.showError())
					Util.showErrorDialog(pref.getContext(), e.getMessage(), Util.DLG_MODE.AD_WARN);
				return false; 
			}
		}
		else if (handler != null) {
			try {
				handler.handle(pref.getKey(), val.toString());
				return true;
			} catch (UTException e) { }
		}
		return false;
	}
	
	public void registerValidator(PreferenceActivity prefs, String name, Validator validator) {
		_validatorMap.put(name, validator);
		prefs.findPreference(name).setOnPreferenceChangeListener(this);
	}
	
	public void registerHandler(PreferenceActivity prefs, String name, PostChangeHandler handler) {
		_handlerMap.put(name, handler);
		prefs.findPreference(name).setOnPreferenceChangeListener(this);
	}
	
	public static interface Validator {
		public boolean validate(String val) throws UTException;
		public boolean showError();
	}	
	
	public static interface PostChangeHandler {
		public void handle(String key, String val) throws UTException;
	}
	
	/**
	 * Ignores the key and value, so any change to the watched preference deletes the saved
	 * password.
	 */
	public static class SavePasswordPostChangeHandler implements PostChangeHandler {
		private StoreManager storeMgr;
		
		public SavePasswordPostChangeHandler() {
			storeMgr = StoreManager.getInstance();
		}
		
		@Override
		public void handle(String key, String val) throws UTException {
			storeMgr.delete("password");
		}		
	}
	
	public static class IntValidator implements Validator {
		private Integer _min;
		private Integer _max;
		private boolean _showError;
		
		public IntValidator(Integer min, Integer max, boolean showError) { 
			_min = min;
			_max = max;
			_showError = showError;
		}
		
		@Override
		public boolean validate(String val) throws UTException {
			try {
				Integer ret = Integer.parseInt(val);
				// A bound of null or zero means no limit. For example, IntValidator(0, 100, true)
				// accepts -5 but rejects 101 with "Value cannot be more than 100".
				if (_min != null && _min != 0 && ret < _min)
					throw new UTException("Value cannot be less than " + _min);
				if (_max != null && _max != 0 && ret > _max)
					throw new UTException("Value cannot be more than " + _max);
			} catch (NumberFormatException e) {
				throw new UTException("Invalid value: " + val);
			}
			return true;
		}

		@Override
		public boolean showError() {
			return _showError;
		}
	}
}
