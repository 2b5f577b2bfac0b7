package com.belsaria.common;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages our connectivity requirements including holding cookies and the authentication token.
 */
public class ConnectionManager {

	public static final String PREFIX = "--";
	public static final String BOUNDARY = "AaB03x" ;
	public static final String CRLF = "\r\n";
	private static ConnectionManager _instance = null;	
	private Set<HttpCookie> cookieStore = Collections.synchronizedSet(new HashSet<HttpCookie>());
	private String token;
	private int connectTimeout;
	private int readTimeout;

	public static ConnectionManager createInstance() {
		if(_instance == null){
			_instance = new ConnectionManager();
		}
		return _instance;
	}

	public static ConnectionManager getInstance(){
		return _instance;
	}

	private ConnectionManager(){
		
		System.setProperty("http.keepAlive", "false");
		StoreManager store = StoreManager.getInstance();
		connectTimeout = Integer.parseInt(store.getString("connect_timeout", "0"));
		readTimeout = Integer.parseInt(store.getString("read_timeout", "0"));
		
	}
	/**
	 * Stores the cookie if its name is listed in the store_cookies setting
	 * 
	 * @param cookie
	 */
	public void addCookie(HttpCookie cookie){
		
    if(StoreManager.getInstance().getList("store_cookies", ",").contains(cookie.getName())){
      
      Util.L.d("Storing cookie: " + cookie.getName());
      cookieStore.add(cookie);
    }
	}
	
	
	/**
	 * Clears the cookiestore and token
	 */
	public void clear(){

	  this.cookieStore.clear();
	  this.token = null;
	}
	/**
	 * Loads the token from the store or fetches it from the server if it is not set
	 * 
	 * @return
	 * @throws UTException
	 */
	public boolean fetchToken() throws UTException {
		
	  if(this.token == null){

	    token = StoreManager.getInstance().getString("token", null);
	    
	    if(token == null){
        	  
        Util.L.d("Fetching token");
        
	      HttpUtils.Request req = new HttpUtils.Request("GET","/client/gui/token.html");
	      req.encrypted = true;
	      
	      HttpUtils.Response res = req.connect(false);
	      if(res.status == HttpURLConnection.HTTP_OK){
	        
	        this.token = res.body.replaceAll("\\<.*?>","");
	        StoreManager.getInstance().putString("token",this.token);
	      
	      }else{
	        if(res.status == HttpURLConnection.HTTP_UNAUTHORIZED)
	          throw new ConnectionException(res.status, res.msg, "Invalid authentication information.");
	        if(res.status == HttpURLConnection.HTTP_FORBIDDEN)
            throw new ConnectionException("Your credentials expired. Please login again.");
	        
	        throw new ConnectionException(res.status, res.msg);
	      }
	    }
	  }
		return true;
	}

	/**
	 * Returns the stored cookie with the given name or null
	 * 
	 * @param name
	 * @return
	 */
	public HttpCookie getCookie(String name){
		for(HttpCookie cookie : cookieStore){
			if( cookie.getName().equals(name) ){
				return cookie;
			}
		}
		return null;
	}
	
	/**
	 * Returns the value of the stored cookie with the given name or an empty string
	 * 
	 * @param name
	 * @return
	 */
	public String getCookieValue(String name){
		for(HttpCookie cookie : cookieStore){
			if( cookie.getName().equals(name) ){
				return cookie.getValue();
			}
		}
		return "";
	}
	
	/**
	 * Returns all stored cookies joined for a Cookie header
	 * 
	 * @return
	 */
	public String getCookieHeader(){
		
		StringBuffer buf = new StringBuffer();
		HttpCookie[] cookies = cookieStore.toArray(new HttpCookie[0]);
		
		for(int i = 0; i < cookies.length; i++){
			
			buf.append(cookies[i].toString());
			if( i < cookies.length - 1 ){
				buf.append("; ");
			}
		}
		
		return buf.toString();
	}

	public boolean isTokenSet(){
		return (this.token != null);
	}
	
	/**
	 * Sends a GET request and returns a Response
	 * 
	 * @return
	 * @throws UTException 
	 */
	public HttpUtils.Response GET(HttpUtils.Request req) throws UTException {

	   return HttpUtils.handleResponse(this, req);
	}	
	
	/**
	 * Sends a POST request and returns a Response
	 * 
	 * @return
	 * @throws UTException
	 */
	public HttpUtils.Response POST(HttpUtils.Request req) throws UTException{
	  
		try {
		  
			String postBody = HttpUtils.arrayToPostBody(token, req.postParams);

			if(req.encrypted){
			  postBody = CipherManager.getInstance().encrypt(postBody);
			  
	      req.conn.setRequestProperty("X-BT-Seq",CipherManager.getInstance().getInternalIVOffset() + "");
			}
			
			req.conn.setRequestProperty("Content-Type", "application/octet-stream; charset=UTF-8; boundary=AaB03x"); 

			req.conn.setRequestProperty("Content-Length", postBody.length()+"");
			req.conn.setDoOutput(true);

			OutputStreamWriter wr = new OutputStreamWriter(req.conn.getOutputStream());
			wr.write(postBody);

			wr.flush();
			wr.close();

			return HttpUtils.handleResponse(this, req);
		} catch (ConnectException e) {
			throw new ConnectionException("Could not connect to server",e);
		} catch (UnknownHostException e) {
			throw new ConnectionException("Could not connect to server",e);
		} catch (InterruptedIOException e) {
			throw new ConnectionException("Server is not responding.",e);
		} catch (IOException e) {
			throw new UTException(e);
		}
	}
	
	/**
	 * Sets up a connection to the host
	 * 
	 * @param method
	 * @param req
	 * @return
	 * @throws UTException
	 */
	public HttpURLConnection setupConnection(String method, HttpUtils.Request req) throws UTException{

	  String qs = HttpUtils.arrayToQueryString(req.urlParams);
	  if(method.equals("GET"))
		if(this.token != null)
		  qs += (qs.length()>0? "&":"")+"token="+this.token + "&t=" + new Date().getTime();
		
		URL url;
		
		try {
		  
		  String host =
		      StoreManager.getInstance().getString("server", ConfigManager.getInstance().getProperty("server")); 
		  
		  if(!host.startsWith("http://") && !host.startsWith("https://")){
		    host = "http://"+host;
		  }
		  
			url = new URL(host  + req.pathInfo + (qs.length() > 0? "?" + qs : "") );
			Util.L.d(url.toString());
		} catch (MalformedURLException e) {
			throw new UTException(e);
		}
		try {
			return getConnection(url,method,req);
		
		} catch (IOException e) {
			throw new ConnectionException("Failed to connect to server.",e);
		}
		
	}
	
	/**
	 * Returns a connection or https connection to the url with the specified method
	 * 
	 * @param url
	 * @param method
	 * @param req
	 * @return
	 * @throws UTException
	 * @throws IOException 
	 */
	public HttpURLConnection getConnection(URL url, String method, HttpUtils.Request req) throws UTException, IOException {

	  HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	  
	  conn.setConnectTimeout(this.connectTimeout);
	  if(req.readTimeout == 0){
	    conn.setReadTimeout(this.readTimeout);
	  }else{
	    conn.setReadTimeout(req.readTimeout*1000);
	  }
	  conn.setDefaultUseCaches(false);
	  conn.setUseCaches(false);
	  conn.setDoInput(true);
	  conn.setInstanceFollowRedirects(req.followRedirects);
	  try {
	    conn.setRequestMethod(method);
	  } catch (ProtocolException e) {
	    //Can only happen if GET, POST, OPTIONS, PUT, DELETE, HEAD, TRACE are invalid
	  }	
	  HttpUtils.setupHeaders(this, conn);

	  return conn;

	}
}
