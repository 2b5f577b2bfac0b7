/*
 * Wraps the SharedPreferences file utWebStore in one process-wide instance. createInstance must
 * run once with a Context before getInstance returns anything but null. Every write and delete
 * commits immediately. clear keeps keys known to ConfigManager plus username and password.
 */
package com.belsaria.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoreManager {
	private SharedPreferences store = null;
	private SharedPreferences.Editor writer = null;
	public static String storeName = "utWebStore";
	private static List<String> PERSIST = 
			Arrays.asList(new String[] {
					"username",
					"password",
				});
	
	private static StoreManager _instance = null;
	public static StoreManager createInstance(Context ctx) {
		if (_instance == null)
			_instance = new StoreManager(ctx);
		return _instance;
	}
	
	public static StoreManager getInstance() {
		return _instance;
	}
	
	private StoreManager() {
	}
	
	private StoreManager(Context ctx)
	{
		store = ctx.getSharedPreferences(storeName, 0);
		writer = store.edit();		
	}
	
	public Map<String, ?> all() {
		return store.getAll();
	}
	
	public void clear()	{
		Set<Object> keys = ConfigManager.getInstance().keySet();
		Map<String, ?> storeKeys = store.getAll();
		for (String key : storeKeys.keySet()) {
			if (!keys.contains(key) && !PERSIST.contains(key)) {
				writer.remove(key);
			}
		}
		writer.commit();
	}
	
	public void delete(String name) {
		writer.remove(name);
		writer.commit();
	}
	
	public void dump() {
		Map<String, ?> kvs = all();
		for (String k : kvs.keySet()) {
			Util.L.d("STORE: " + k + ": " + kvs.get(k));
		}
	}
	
	/**
	 * Values are stored as strings, so the default is turned into a string and parsed back. A
	 * stored non-numeric string throws NumberFormatException.
	 */
	public int getInt(String name, int def) {
		String res = store.getString(name, "" + def);
		return Integer.parseInt(res);
	}
	
	public boolean getBoolean(String name, boolean def) {
		return store.getBoolean(name, def);
	}
	
	/**
	 * sep is a regular expression. An unset key gives a fixed-size list holding one empty string,
	 * not an empty list.
	 */
	public List<String> getList(String name, String sep) {
		String val = getString(name, "");
		return Arrays.asList(val.split(sep));
	}
	
	public String getString(String name, String def) {
		return store.getString(name, def);
	}
	
	public void putBoolean(String name, boolean val) {
		writer.putBoolean(name, val);
		writer.commit();
	}
	
	public void putString(String name, String val) {
		writer.putString(name, val);
		writer.commit();
	}
}
