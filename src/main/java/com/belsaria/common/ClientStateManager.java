package com.belsaria.common;

import android.net.Uri;

import com.belsaria.model.ClientData;
import com.belsaria.model.ListResponse;
import com.belsaria.model.RSSFeed;
import com.belsaria.model.Torrent;

/**
 * Provides functions for managing web GUI and retrieving list information
 */
public class ClientStateManager {

	private static ClientStateManager _instance;
	
	/**
	 * Returns an instance of ClientStateManager
	 * @return
	 */
	public static ClientStateManager getInstance(){
	  
	  if(_instance == null)
	    _instance = new ClientStateManager();
	  
	  return _instance;
	}
	
	public ClientData data = new ClientData();

  private ClientStateManager() {
  
  }
	
	/**
	 * Sends an add-file with the fileURI
	 * @param fileURI
	 * @throws UTException
	 */
	public HttpUtils.Response addFile(Uri fileURI) throws UTException {
		
		String[][] urlParams = { {"action", "add-file" } };
		String[][] postParams = { {"file:torrent_file", fileURI.toString() },{"list", "1"},{"p", "1"},{"uu", "1"}  };
		
		HttpUtils.Request req = new HttpUtils.Request("POST","/client/gui/");
		req.urlParams = urlParams;
		req.postParams = postParams;		
		req.encrypted = true;
		
		return req.connect();
	}

  /**
   * Sends an rss-update request with the feed URL
   * @param fileURI
   * @throws UTException
   */
  public HttpUtils.Response addRSS(Uri fileURI) throws UTException {
    
    String[][] urlParams = { {"action", "rss-update" }, {"cid", data.getCacheId()+"" } };
    String[][] postParams = { {"url", fileURI.toString() },{"list", "1"} };
    
    HttpUtils.Request req = new HttpUtils.Request("POST","/client/gui/");
    req.urlParams = urlParams;
    req.postParams = postParams;    
    req.encrypted = true;
    
    return req.connect();
  }
	
  /**
	 * Sends an add-url request with the magnet link
	 * @param fileURI
	 * @throws UTException
	 */
	public HttpUtils.Response addURL(Uri fileURI) throws UTException {
		
		String[][] urlParams = { {"action", "add-url" }, {"cid", data.getCacheId()+"" } };
		String[][] postParams = { {"s", fileURI.toString() },{"list", "1"} };
		
		HttpUtils.Request req = new HttpUtils.Request("POST","/client/gui/");
		req.urlParams = urlParams;
		req.postParams = postParams;		
		req.encrypted = true;
		
		return req.connect();
	}
	
  public void clear() {
    
    data.clear();
  } 
  
	/**
	 * Requests the current GUI state from the server with a POST
	 * @return
	 * @throws UTException
	 */
	public HttpUtils.Response list() throws UTException {
		
		String[][] urlParams = { {"list", "1" }, {"getmsg", "1" },{"cid", data.getCacheId()+"" } };

		HttpUtils.Request req = new HttpUtils.Request("POST","/client/gui/");
		req.urlParams = urlParams;
		req.encrypted = true;
		
		return req.connect();
	}

	/**
	 * Sends the given action for the torrent and updates the client data with the response
	 * @param tor
	 * @param action
	 * @throws UTException
	 */
	public HttpUtils.Response performTorrentAction(Torrent tor, String action) throws UTException {

		String[][] urlParams = { {"action", action }, {"cid", data.getCacheId()+"" } };
		String[][] postParams = { {"hash", tor.hash },{"list", "1"}  };

		HttpUtils.Request req = new HttpUtils.Request("POST","/client/gui/");
		req.urlParams = urlParams;
		req.postParams = postParams;		
		req.encrypted = true;

		HttpUtils.Response res = req.connect();
		
		update(res);
		
		return res;	
	}
	
	/**
	 * Sends a request for setting torrent property s with a value v
	 * @param tor
	 * @param s
	 * @param v
	 * @throws UTException
	 */
	public HttpUtils.Response setTorrentProp(Torrent tor, String s, String v) throws UTException {
		
		String[][] urlParams = { {"action", "setprops" } };
		String[][] postParams = { {"hash", tor.hash },{"s", s},{"v", v }  };

		HttpUtils.Request req = new HttpUtils.Request("POST","/client/gui/");
		req.urlParams = urlParams;
		req.postParams = postParams;		
		req.encrypted = true;

		return req.connect();
	}

	/**
	 * Gets all the values of the properties of the selected torrent
	 * @param tor
	 * @throws UTException
	 */
	public HttpUtils.Response getTorrentProp(Torrent tor) throws UTException {
		
		String[][] urlParams = { {"action", "getprops" } };
		String[][] postParams = { {"hash", tor.hash }  };
		
		HttpUtils.Request req = new HttpUtils.Request("POST","/client/gui/");
		req.urlParams = urlParams;
		req.postParams = postParams;		
		req.encrypted = true;

		return req.connect();
	}
	
	/**
	 * Updates the torrent information as data is retrieved
	 * 
	 * @param res
	 * @throws UTException 
	 */
	public void update(HttpUtils.Response res) throws UTException {
	
		ListResponse lr = ListResponse.fromJSON(res.body);
		if(lr!=null){
		
		  if(lr.torrents != null){
			  data.doInit(lr);
		  }else
			  data.doUpdate(lr);
		}
	}

  public HttpUtils.Response performFeedAction(RSSFeed feed, String action) throws UTException {

    String[][] urlParams = { {"action", action }, {"cid", data.getCacheId()+"" } };
    String[][] postParams = { {"feed-id", feed.id+"" },{"list", "1"}  };

    HttpUtils.Request req = new HttpUtils.Request("POST","/client/gui/");
    req.urlParams = urlParams;
    req.postParams = postParams;    
    req.encrypted = true;

    HttpUtils.Response res = req.connect();
    
    update(res);
    
    return res; 
  }
	
}
