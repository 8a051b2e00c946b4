/*
 * Sends a binary request by HTTP POST to one fixed URL and returns the response body as bytes. The
 * constructor builds a TLS context that trusts either the two given certificates or, when either
 * is null, the platform CA store, and post installs that context's socket factory on HTTPS
 * connections. post turns each failure into a SimLockException with code 4: a status other than
 * 200, a content length that is not positive, or an I/O error, whose message then depends on
 * whether a network is connected.
 */
package com.torreren.simlock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecureHttpClient {

	private static final String TAG = SecureHttpClient.class.getName();

	private String url;
	private Context context;
	private SSLContext sslContext;

	public SecureHttpClient(String url, Certificate certificate, Certificate certificateProduction, Context context) throws IOException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		this.url = url;
		this.context = context.getApplicationContext();
		KeyStore keyStore;
		TrustManagerFactory tmf;
		
		// Both certificates must be non-null for them to be used. If only one is given, both are
		// ignored and the platform store is used instead.
		if (certificate != null && certificateProduction != null) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and password creates an empty in-memory store before the
			// entries are added.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", certificate);
			keyStore.setCertificateEntry("caProduction", certificateProduction);
		} else {
            keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
		}

            tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
            tmf.init(keyStore);

            sslContext = SSLContext.getInstance("TLS");
            // Only the trust managers are customised; the key managers and random source are left
            // at their defaults.
            sslContext.init(null, tmf.getTrustManagers(), null);
                
            if (certificate != null && certificateProduction != null) {
                DebugLog.debug(TAG, keyStore.size() + " custom certificates have been loaded");
            } else {
                DebugLog.debug(TAG, keyStore.size() + " AndroidCAStore certificates have been loaded");
            }    
	}

	public byte[] post(byte[] request) throws SimLockException {

		HttpURLConnection urlConnection = null;

		try {
			DebugLog.debug(TAG, "Getting URLConnection to: " + url);
			URLConnection connection;
			connection = new URL(url).openConnection();

			if (connection instanceof HttpsURLConnection) {
				DebugLog.debug(TAG, "HTTPS URL, set up our socket factory...");
				HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
				SSLSocketFactory before = httpsConnection.getSSLSocketFactory();
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
				SSLSocketFactory after = httpsConnection.getSSLSocketFactory();
				if (before == after) {
					DebugLog.debug(TAG, "The SSLSocketFactory did not change!");
				} else {
					DebugLog.debug(TAG, "The SSLSocket factory did change, good!");
				}
				DebugLog.debug(TAG, "Done setting up the SSLSocketFactory");
			}
			urlConnection = (HttpURLConnection) connection;
			urlConnection.setRequestMethod("POST");
			// Asks the server to close the connection after this exchange instead of keeping it
			// alive for reuse.
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setRequestProperty("Content-Type",
					"application/octet-stream");
			urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Connect and read each time out after 60 seconds, raising an IOException that is
            // handled below.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            // Fixed-length mode streams the body unbuffered with a Content-Length equal to
            // request.length.
            urlConnection.setFixedLengthStreamingMode(request.length);

			urlConnection.getOutputStream().write(request);

			int responseCode = urlConnection.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK) {
				DebugLog.debug(TAG, "HTTP error code " + responseCode);
				String message = urlConnection.getResponseMessage();
				if (message == null) {
					message = "server treated the message as invalid";
				}
				throw new SimLockException(4,
						"HTTP " + responseCode + " (" + message + ")");
			}

			int contentLength = urlConnection.getContentLength();

			// A response of unknown length reports -1 and is rejected here, just like an empty
			// one.
			if (contentLength <= 0) {
				DebugLog.debug(TAG, "No content");
				throw new SimLockException(4,
						context.getString(R.string.message_received_no_content));
			}

			InputStream inputStream = urlConnection.getInputStream();
			// The buffer is sized from the header, and the loop stops at end of stream or after
			// contentLength bytes, so a 12-byte body under a 10-byte header yields 10 bytes.
			byte[] response = new byte[contentLength];
			int databyte = inputStream.read();
			int i = 0;

			while (databyte != -1 && i < contentLength) {
				response[i] = (byte) databyte;
				++i;
				databyte = inputStream.read();
			}

			DebugLog.debug(TAG, "Got bytes: " + i + " ContentLength: " + contentLength);
			return response;
		} catch (IOException e) {
			DebugLog.debug(TAG, "Got exception: " + e);
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();

			// Separates an unreachable server while a network is connected from having no network
			// at all, with code 4 in both cases.
			if (networkInfo != null && networkInfo.isConnected()) {
				throw new SimLockException(4,
						context.getString(R.string.message_server_unreachable));
			} else {
				throw new SimLockException(4,
						context.getString(R.string.message_connection_failed));
			}
		} finally {
			// Runs after a successful return and after every thrown exception, releasing the
			// connection.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
