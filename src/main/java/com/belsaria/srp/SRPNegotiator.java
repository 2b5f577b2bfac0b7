/*
 * Runs the login exchange with the /talon/gui/srp/ endpoint around an SRPManager, using one GET
 * per step. doUser fetches modulus, generator and salt and creates the manager. doPub sends the
 * client public key and stores the server's key. doVerify sends the verifier and checks the
 * server's reply. Only doUser creates the manager, so it must run first. doVerified confirms the
 * session and may replace the stored server address, after which getAESKey exposes the shared
 * secret.
 */
package com.belsaria.srp;

import com.belsaria.common.ConnectionException;
import com.belsaria.common.HttpUtils;
import com.belsaria.common.StoreManager;
import com.belsaria.common.UTException;
import com.belsaria.common.Util;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class SRPNegotiator {

	public String username;
	public String password;
	private SRPManager srp;
	private StoreManager storeMgr;
	
	public SRPNegotiator(String user, String pass) throws UTException {
		if (user == null || user.length() <= 0)
			throw new UTException("Username not provided.");
		username = user;
		
		if (pass == null || pass.length() <= 0)
			throw new UTException("password not provided.");
		password = pass;
		
		// The store supplies the stay_signed_in preference and receives a new server address in
		// doVerified.
		storeMgr = StoreManager.getInstance();
	}
	

	public void doPub() throws UTException {
		srp.createPublicKey();
		
		// Timestamps are sent as milliseconds since the epoch.
		long ts = (new Date()).getTime();
		final String[][] params = {
			{"username", username},
			{"pub", srp.publicKey.toString()},
			{"time", "" + ts}
		};

		final HttpUtils.Request req = new HttpUtils.Request("GET", "/talon/gui/srp/");
		req.urlParams = params;
		final HttpUtils.Response res = req.connect(false);
		
		if (res.status == HttpURLConnection.HTTP_OK && res.body.length() > 0) {
			final BigInteger[] n = Util.bigintFromJSON(res.body);
			// Only the first number in the reply is used, as the server's key for the shared
			// secret computed later.
			srp.serverKey = n[0];
		}
		else
			throw new ConnectionException(res.status, res.msg);
	}

	
	public void doUser() throws UTException {
		long ts = (new Date()).getTime();

		boolean staySignedIn = storeMgr.getBoolean("stay_signed_in", true);

		final String[][] params = {
			{"user", username},
			{"time", "" + ts},
			{"stay_signed_in", staySignedIn ? "true" : "false"}
		};

		final HttpUtils.Request req = new HttpUtils.Request("GET", "/talon/gui/srp/");
		req.urlParams = params;
		final HttpUtils.Response res = req.connect(false);
		
		if (res.status == HttpURLConnection.HTTP_OK && res.body.length() > 0) {
			final BigInteger[] n = Util.bigintFromJSON(res.body);
			// The reply's first three numbers are taken as modulus, generator and salt, in that
			// order.
			srp = new SRPManager(n[0], n[1], n[2], username, password);
		}
		else if (res.status == HttpURLConnection.HTTP_NOT_FOUND || res.status == HttpURLConnection.HTTP_BAD_REQUEST)
			throw new ConnectionException(res.status, res.msg, "Username not found. Is your client connected?");
		else
			throw new ConnectionException(res.status, res.msg);
	}

	
	public void doVerified() throws UTException {
		final String[][] params = {
			{"verified", "1"}
		};

		final HttpUtils.Request req = new HttpUtils.Request("GET", "/talon/gui/srp/");
		req.urlParams = params;
		// Redirects are not followed so that a 302 reaches the branch below, where the body holds
		// the new server address.
		req.followRedirects = false;
		final HttpUtils.Response res = req.connect(false);
		
		if (res.status == HttpURLConnection.HTTP_OK) {
			// hey we're good! continue on.
		}
		else if (res.status == HttpURLConnection.HTTP_MOVED_TEMP && res.body.length() > 0) { // Found redirect
			try {
				final URI uri = new URI(res.body);
				String server = uri.getScheme() + "://" + uri.getHost();
				// A URL without a port gives -1, which means the scheme's default.
				if (uri.getPort() != 80 && uri.getPort() != -1)
					server += ":" + uri.getPort();
				
				Util.L.d("Resetting server to: " + server);
				storeMgr.putString("server", server);
			}
			catch (URISyntaxException e) {
				throw new UTException(e);
			}
		}
		else if (res.status == HttpURLConnection.HTTP_UNAVAILABLE) {
			throw new ConnectionException(res.status, res.msg, "Proxy not available.");
		}
		else
			throw new ConnectionException(res.status, res.msg);
	}

	
	public void doVerify() throws UTException {
		srp.generateSharedSecret();
		srp.generateVerifier();
		long ts = (new Date()).getTime();
		
		final String[][] params = {
			{"username", username},
			{"verify", srp.verifier.toString()},
			{"time", "" + ts}
		};

		final HttpUtils.Request req = new HttpUtils.Request("GET", "/talon/gui/srp/");
		req.urlParams = params;
		final HttpUtils.Response res = req.connect(false);
		
		if (res.status == HttpURLConnection.HTTP_OK && res.body.length() > 0) {
			final BigInteger[] n = Util.bigintFromJSON(res.body);
			// A mismatch between the server's value and the locally computed one is reported as
			// wrong credentials, the same as a 401.
			if (!srp.verifyClient(n[0]))
				throw new UTException("Username or password is wrong.");
		}
		else if (res.status == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new ConnectionException(res.status, res.msg, "Username or password is wrong.");
		else
			throw new ConnectionException(res.status, res.msg);
	}
	
	
	public BigInteger getAESKey() {
		// Stays null until doVerify has computed the shared secret.
		return srp.sharedSecret;
	}
}
