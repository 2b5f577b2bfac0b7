/*
 * Builds and runs HTTP requests for the app. A Request holds the method, path, parameters and
 * flags, and its connect() passes the whole object to the shared ConnectionManager, which sets up
 * the connection and performs the GET or POST. The static helpers write multipart bodies and query
 * strings, add the standard headers and the cookie header, and turn an open connection into a
 * Response through handleResponse and readResponse. Set-Cookie headers feed the manager's cookie
 * jar. Cookies named in the stored "store_cookies" list are saved to StoreManager under "cookies"
 * and reloaded from there, and the last part installs a TLS socket factory and a verifier that
 * defers to the platform default.
 */
package com.belsaria.common;

import com.belsaria.web.UTApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpUtils
{
	/**
	 * Describes one call. connect() stores the opened connection in conn so that cancel() can
	 * reach it.
	 */
	public static class Request
	{
		public String method = "GET";
   		public String pathInfo = "";
		/**
		 * Each inner array is a name/value pair, and an array shorter than two elements makes the
		 * encoders throw.
		 */
		public String[][] urlParams;
		public String[][] postParams;
		public boolean encrypted = false;
		public boolean followRedirects = true;
		public boolean saveFile = false;
		/**
		 * Optional; when it is null, setProgress does nothing.
		 */
		public AsyncTaskManager.Task asyncTask = null;
		/**
		 * Free-form extras. When saveFile is set, readResponse takes the download file name from
		 * the "filename" entry.
		 */
		public HashMap<String, Object> data = new HashMap<String, Object>();
		public int readTimeout = 0;
		public ConnectionManager connMgr = ConnectionManager.getInstance();
		public HttpURLConnection conn = null;

		public Request(String path)	{
			pathInfo = path;
		}
	
		public Request(String method, String path)
		{
			this.method = method;
			pathInfo = path;
		}
		
		public Response connect() throws UTException {
			return connect(true);
		}
		
		/**
		 * Fetches a token first only when checkToken is true and none is set yet. The connection
		 * is stored before the request runs so cancel() can disconnect it. A method other than GET
		 * or POST still gets a connection set up, but the call returns null.
		 */
		public Response connect(boolean checkToken) throws UTException
		{
			if (checkToken && !connMgr.isTokenSet())
				connMgr.fetchToken();
				
			conn = connMgr.setupConnection(method, this);
			return 
					method.equals("GET") 
					? connMgr.GET(this)
					: method.equals("POST")
					? connMgr.POST(this)
					: null;
		}
		
		/**
		 * Does nothing until connect() has stored a connection.
		 */
		public void cancel() {
			if (conn != null) {
				Util.L.d("DISCONNECTING STUFF");
				conn.disconnect();
			}
		}
		
		public void setProgress(Integer value) {
			if (asyncTask != null)
				asyncTask.setProgress(value);
		}
	}
	
	public static class Response extends Util.Result {
	}
	
    /**
     * Builds a multipart body with the fixed boundary AaB03x. Each pair is followed by a boundary
     * line, then token and a millisecond timestamp t are added; t has no trailer, so the final
     * boundary line closes the body. A name such as "file:upload" sends file contents as a part
     * named upload. A null postParams still yields a body holding token and t.
     */
    public static String arrayToPostBody(String token, String[][] postParams) throws UTException
    {
		StringBuffer buf = new StringBuffer();
		buf.append("--AaB03x\r\n");
		
		if (postParams != null) {
			for (int i = 0; i < postParams.length; i++) {
				String[] pair = postParams[i];
				if (pair.length < 2)
					throw new UTException("Invalid parameters for URL construction.");
				if (pair[0].startsWith("file:"))
					encodeFile(buf, pair[0].substring(5), pair[1], true);
				else
					encodeParam(buf, pair[0], pair[1], true);
			}
		}
	
		encodeParam(buf, "token", token, true);
		encodeParam(buf, "t", "" + new java.util.Date().getTime(), false);
		
		buf.append("--AaB03x\r\n\r\n");
		return buf.toString();
    }
    
    /**
     * Each name and value is UTF-8 URL encoded and the pairs are joined by &, so
     * {{"a","1"},{"b","x y"}} gives a=1&b=x+y.
     */
    public static String arrayToQueryString(String[][] urlParams) throws UTException
    {
		if (urlParams == null)
			return "";
			
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < urlParams.length; i++)
    	{
    		String[] pair = urlParams[i];
    		if (pair.length < 2)
    			throw new UTException("Invalid parameters for URL construction.");
    			
			try {
				buf.append(URLEncoder.encode(pair[0], "UTF-8"));
				buf.append("=");
				buf.append(URLEncoder.encode(pair[1], "UTF-8"));
				if (i < urlParams.length - 1)
					buf.append("&");
			} catch (UnsupportedEncodingException e) {
				throw new UTException(e);
			}
    	}
    	return buf.toString();
    }

	public static void encodeFile(StringBuffer buf, String name, String filePath, boolean addTrailer) throws UTException
	{
		String path = filePath.substring(7);
		Util.L.d("FILE: " + path);
		byte[] contents;
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path));
			try {
				// The buffer is sized from available() and filled by a single read. The bytes are
				// then percent-encoded, not sent raw.
				contents = new byte[bis.available()];
				bis.read(contents, 0, contents.length);
			} finally {
				bis.close();
			}
			buf.append("Content-Disposition: multipart/formdata; name=\"");
			buf.append(name);
			buf.append("\"");
			buf.append("\r\n\r\n");
			urlEncodeBytes(contents, buf);
			buf.append("\r\n");
			if (addTrailer)
				buf.append("--AaB03x\r\n");
		} catch (FileNotFoundException e) {
			throw new UTException(e);
		} catch (IOException e) {
			throw new UTException(e);
		}
	}
	
	/**
	 * Writes the value unencoded. addTrailer appends the boundary line that separates this part
	 * from the next one.
	 */
	public static void encodeParam(StringBuffer buf, String name, String value, boolean addTrailer)	{
		buf.append("Content-Disposition: multipart/formdata; name=\"");
		buf.append(name);
		buf.append("\"");
		buf.append("\r\n\r\n");
		buf.append(value);
		buf.append("\r\n");
		if (addTrailer)
			buf.append("--AaB03x\r\n");
	}

	public static FileOutputStream getDownloadWriter(String name) throws UTException {
		try {
			return new FileOutputStream(new File(name));
		} catch (IOException e) {
			throw new UTException(e);
		}
	}
	
	/**
	 * Looks the header up under both capitalisations, because keys in the header map can differ in
	 * case. Each value may hold several cookies, and every parsed cookie goes into the manager's
	 * jar.
	 */
	public static void handleCookies(ConnectionManager connMgr, HttpURLConnection conn)
	{
		List<String> headers = conn.getHeaderFields().get("Set-Cookie");
		if (headers == null || headers.size() == 0)
			headers = conn.getHeaderFields().get("set-cookie");
		
		if (headers != null && headers.size() != 0) {
            ArrayList<HttpCookie> cookies = new ArrayList<HttpCookie>();
			for (String val: headers) {
                cookies.addAll(HttpCookie.parse(val));
			}
			
			for (HttpCookie c: cookies) {
				connMgr.addCookie(c);
			}
		}		
	}
		
	/**
	 * Network exceptions become a ConnectionException with a user-facing message. Any other
	 * IOException is swallowed once a positive status has been read, so the caller gets the status
	 * without a body. The body is read only for 200, and it is decrypted when req.encrypted is
	 * set.
	 */
	public static Response handleResponse(ConnectionManager connMgr, Request req) throws UTException
	{
		Response res = new Response();

		try {
			try {
				res.status = req.conn.getResponseCode();
				res.msg = req.conn.getResponseMessage();
			} catch (IOException e) {
				// Retry once to pick up the status, then report the original failure.
				res.status = req.conn.getResponseCode();
				res.msg = req.conn.getResponseMessage();
				throw e;
			}
			Util.L.d("Response: " + res.status + " " + res.msg);
			
			// Runs before the redirect and status checks, so redirects and error responses also
			// update the cookie jar.
			handleCookies(connMgr, req.conn);

			/*
			 * If we are not following redirects then we return the URL
			 * from the location header as the body.
			 */
			if (!req.followRedirects
					&& (res.status == HttpURLConnection.HTTP_MOVED_TEMP
							|| res.status == HttpURLConnection.HTTP_MOVED_PERM)) {
				res.body = req.conn.getHeaderField("location");
				return res;
			}
			
			if (res.status == HttpURLConnection.HTTP_OK)
			{
				readResponse(req.conn, req, res);
				
				if (req.encrypted) {
					try {
						// A missing or non-numeric x-bt-seq header makes parseInt throw
						// NumberFormatException, which is reported as a UTException.
						int ivOffset = Integer.parseInt(req.conn.getHeaderField("x-bt-seq"));
						res.body = CipherManager.getInstance().decrypt(res.body, ivOffset);
					} catch (NumberFormatException e) {
						throw new UTException("Invalid decryption sequence number.");
					}
				}				
			}
		} catch (ConnectException e) {
			throw new ConnectionException("Could not connect to server.", e);
		} catch (UnknownHostException e) {
			throw new ConnectionException("Could not connect to server.", e);
		} catch (InterruptedIOException e) {
			throw new ConnectionException("Server is not responding.", e);
		} catch (SocketException e) {
			throw new ConnectionException("Server is unavailable.", e);
		} catch (IOException e) {
			// Without a positive status the failure is treated as a connection error; otherwise
			// the partly filled response is returned.
			if (res.status <= 0) {
				throw new ConnectionException(e);
			}
		}
		
		return res;		
	}
	
	/**
	 * Reverses storeCookies: it splits the saved string on ';' and adds the first cookie parsed
	 * from each piece. An empty saved string adds nothing.
	 */
	public static void loadCookies() {
		String cookies = StoreManager.getInstance().getString("cookies", "");
		
		ConnectionManager connMgr = ConnectionManager.getInstance();
		if (cookies.length() > 0) {
			for (String c: cookies.split(";")) {
				connMgr.addCookie(HttpCookie.parse(c).get(0));
			}
		}
	}
	
	/**
	 * Needs a known Content-Length, and -1 (unknown) is reported as a lost connection. Copies
	 * exactly that many bytes into a file or into memory, in chunks of at most read_buf_size
	 * (default 2048), and reports progress as a percentage.
	 */
	public static void readResponse(HttpURLConnection conn, Request req, Response res) throws UTException {
		try {
			int contentLength = conn.getContentLength();
			if (contentLength < 0)
				throw new ConnectionException("Lost connection to server.");

			OutputStream os;

			if (req.saveFile) {
				String fn = req.data.get("filename").toString();
				// An empty name falls back to a random UUID, so the download still gets a file.
				if (fn.length() == 0)
					fn = UUID.randomUUID().toString();
				os = getDownloadWriter(fn);
			}
			else
				os = new ByteArrayOutputStream(contentLength);

			int bufLen = StoreManager.getInstance().getInt(
					"read_buf_size", 2048);
			byte[] buf = new byte[bufLen];

			int read = 0;
			req.setProgress(0);
			try {
				// For example, 5000 bytes with a 2048 buffer asks for 2048, 2048 and then 904
				// bytes when each read fills its request, reporting 40, 81 and 100 percent. A
				// length of 0 skips the loop and gives an empty body.
				while (read != contentLength) {
					int len = contentLength - read;
					if (len > bufLen)
						len = bufLen;
					// If the stream ends early, read returns -1, and write then throws the
					// IndexOutOfBoundsException that is reported below as a ConnectionException.
					int out = conn.getInputStream().read(buf, 0, len);
					os.write(buf, 0, out);
					os.flush();
					read += out;
					req.setProgress((int)((double) read * 100 / contentLength));
				}
			} finally {
				os.close();
			}

			// Downloads get a fixed marker as the body. In-memory bodies are decoded with the
			// platform default charset.
			res.body = (req.saveFile) ? "Downloaded" : os.toString();
			
		} catch (IndexOutOfBoundsException e) {
			throw new ConnectionException("Whoops! Something moved under me.");
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
	}
		
	/**
	 * The Cookie header is rebuilt from the manager's jar on every call, so cookies from earlier
	 * responses go out with later requests.
	 */
	public static void setupHeaders(ConnectionManager connMgr, HttpURLConnection conn)
	{
		conn.setRequestProperty("User-Agent", "uTWeb:Android");
		conn.setRequestProperty("X-BT-DeviceInfo", UTApp.getInstance().pi.smallString);
		conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		conn.setRequestProperty("Accept-Charset", "UTF-8, *");
		conn.setRequestProperty("Cookie", connMgr.getCookieHeader());
	}
	
	/**
	 * Saves only cookies whose names appear in the comma-separated store_cookies setting, joined
	 * by "; " under "cookies". Names with no matching cookie are skipped.
	 */
	public static void storeCookies() {
		StoreManager store = StoreManager.getInstance();
		
		StringBuffer buf = new StringBuffer();
		List<String> cookieNames = StoreManager.getInstance().getList(
				"store_cookies", ",");
		for (int i = 0; i < cookieNames.size(); i++) {
			HttpCookie c = ConnectionManager.getInstance().getCookie(
					cookieNames.get(i));
			if (c != null) {
				if (buf.length() > 0)
					buf.append("; ");
				buf.append(c.toString());
			}
		}
		store.putString("cookies", buf.toString());
	}
	
    /**
     * Keeps unreserved characters and writes every other byte as % plus two HEXES characters
     * chosen by its high and low nibble. The masks keep negative bytes within 0..15; for example,
     * 0x2F gives % + HEXES[2] + HEXES[15].
     */
    public static void urlEncodeBytes(byte[] data, StringBuffer buf) {
    	for (int i = 0; i < data.length; i ++) {
    		byte b = data[i];
    		if ((b >= 'A' && b <= 'Z') || 
    				(b >= 'a' && b <= 'z') || 
    				(b >= '0' && b <= '9') ||
    				(b == '-' || b == '_' || b == '.' || b == '~')) {
    			buf.append((char) data[i]);
    		}
    		else {
    			buf.append("%" + Util.HEXES.charAt((b & 0xf0) >> 4)).append(Util.HEXES.charAt(b & 0x0f));
    		}
    	}
    }
    
    /**
     * Captured once when the class loads, so later changes to the default verifier are not seen
     * here.
     */
    private final static HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public final static HostnameVerifier DELEGATING_VERIFIER = new HostnameVerifier() 
    {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return PLATFORM_VERIFIER.verify(hostname, session);
		}
	};
	
	/**
	 * Passing null key and trust managers makes SSLContext use its defaults. The factory applies
	 * to HttpsURLConnection objects created afterwards, and any failure is wrapped in a
	 * UTException.
	 */
	public static void installPlatformTrust() throws UTException {
		// Install a socket factory that validates certificate chains
		// against the platform's trusted authorities
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			throw new UTException(e);
		}
	}	
}
