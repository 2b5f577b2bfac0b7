package com.belsaria.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class is responsible for loading default properties into the StoreManager
 * and for providing an API for read-only access to configuration properties that don't need to
 * be modifiable by the client.
 *
 * Properties listed in alwaysLoad are always copied into the StoreManager; all others are
 * copied only if they don't exist there yet. Properties listed in alwaysString are stored
 * as strings even when their value is "true" or "false".
 *
 * getInstance returns the created instance or null.
 */
public class ConfigManager extends Properties {

	private static final long serialVersionUID = -8184417622173097792L;

	private static ConfigManager _instance;

	public static ConfigManager createInstance(Context ctx) throws UTException {
		if(_instance == null){
			_instance = new ConfigManager(ctx);
		}
		return _instance;
	}

	public static ConfigManager getInstance(){
		return _instance;
	}

  /**
   * Returns an InputStream to the default properties in /assets/
   * @param ctx
   * @return
   * @throws UTException
   */
	private static InputStream getStream(Context ctx) throws UTException {				
		
		Resources resources = ctx.getResources();
		AssetManager assets = resources.getAssets();
		
		try {
			return assets.open("utweb.cfg.properties");
		} catch (IOException e) {
			throw new UTException(e);
		}
	}

  /**
   * Empty constructor
   */
  private ConfigManager()
  {

  }

	/**
	 * Loads the default properties from /assets/ upon instantiation of the class and copies the values over 
	 * to the StoreManager upon if the property doesn't already exist or if the property always needs to be copied
	 * @param ctx
	 * @throws UTException
	 */
	private ConfigManager(Context ctx) throws UTException {
		
		
		InputStream inputStream = getStream(ctx);
		
		try {				
			load(inputStream);
			inputStream.close();
			loadIntoStore();
		} catch (IOException e) {
			throw new UTException(e);				
		}
	}

  /**
   * Returns the named default property as an integer or def
   * @param name
   * @param def
   * @return
   */
  public int getInt(String name, String def) {
    return Integer.parseInt(getProperty(name, def));
  }
	
	// Properties
	private static List<String> alwaysLoad = Arrays.asList(new String[]{"store_cookies", "crash_handler", "help_url"});
	private static List<String> alwaysString = Arrays.asList(new String[]{"download_over_cellular"});

  /**
   * Loads all the loadable properties into the StoreManager
   */
	private void loadIntoStore(){

		StoreManager store = StoreManager.getInstance();
		Map<String,?> storeMap = store.all();
		for(Object key : this.keySet()){
			if(alwaysLoad.indexOf(key) > -1 || !storeMap.containsKey(key)){
				String val = getProperty("" + key).trim();
				if(val.equals("true") || val.equals("false")){
					if(alwaysString.indexOf(key) > -1){
						store.putString("" + key, val);
					}else{
						store.putBoolean("" + key, Boolean.parseBoolean(val));
					}
				}else{
					store.putString("" + key, val);
				}
			}
		}
		
		if( !Util.checkIfLoggedIn(store)){
			store.putString("server", getProperty("server"));
		}
	}
}
