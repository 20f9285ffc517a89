/*
 * Helpers shared by the service clients that extend this class, which do HTTP(S) form calls and
 * read XML results. getHttpClient opens a configured connection at a base URL plus a path, and
 * tryConnect then sends an optional body and returns the response text. tryConnect always
 * disconnects, so each connection serves one request and the caller must get a new one for the
 * next call. IsResultSuccess turns the status string a subclass parsed from the response into an
 * integer code. getElementsByTag is a thin wrapper that lets subclasses look up result elements in
 * a parsed document.
 */
package com.teltario.service.asuscloud.client;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AAEHttp extends AAEConstData {
	private static final String TAG = AAEHttp.class.getSimpleName();

	protected AAEHttp() {
	}

	/**
	 * Picks the HTTPS or plain HTTP builder from the scheme of strURL and returns null if the
	 * builder failed. A returned connection is set up but not yet connected.
	 */
	protected static URLConnection getHttpClient(String strURL, String para) {
		URLConnection urlConnection = null;

		if (strURL.toLowerCase().startsWith("https://")) {
			urlConnection = getHttpClient_HTTPS(strURL, para);
		} else {
			urlConnection = getHttpClient_HTTP(strURL, para);
		}

		if (urlConnection != null) {
			// Set as a request property on each connection returned, so every request carries it.
			addHTTPPara(urlConnection, "Set-Cookie", "ONE_VER=1_0; path=/; sid=0001");
		}

		return urlConnection;
	}

	private static void addHTTPPara(URLConnection urlConnection, String strField,
			String strProperty) {
		urlConnection.setRequestProperty(strField, strProperty);
	}

	/**
	 * Connects, writes strXMLBody when it is non-null, and returns the whole body only for a 200
	 * status. Any other status, or any IOException, gives null.
	 */
	protected static String tryConnect(HttpURLConnection urlConnection, String strXMLBody) {
		String strResponseXML = null;

		OutputStreamWriter writer = null;
		BufferedReader reader = null;
		String line = null;
		StringBuffer response = null;

		try {
			urlConnection.connect();
			// Writing needs the doOutput flag that both connection builders set; a null body skips
			// the write entirely.
			if (null != strXMLBody) {
				writer = new OutputStreamWriter(urlConnection.getOutputStream());
				writer.write(strXMLBody);
				writer.flush();
				writer.close();
				writer = null;
			}
			int status = urlConnection.getResponseCode();
			showHttpHeader(urlConnection);
			if (HttpURLConnection.HTTP_OK == status) {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				response = new StringBuffer();
				while ((line = reader.readLine()) != null) {
					// Each line ends with '\n' whatever the server sent, so "a\r\nb" comes back as
					// "a\nb\n".
					response.append(line + '\n');
				}

				reader.close();
				reader = null;

				strResponseXML = response.toString();
				response = null;
			} else {
				Log.e(TAG, "tryConnect(), Error! HTTP response code = " + status);
			}
		} catch (IOException e) {
			e.printStackTrace();
			strResponseXML = null;
		} finally {
			// Runs on every path, so the caller's connection is unusable afterward even when an
			// error left the result null.
			urlConnection.disconnect();
			urlConnection = null;
		}

		return strResponseXML;
	}

	protected static NodeList getElementsByTag(Document document, String strElementTag) {
		NodeList elements = null;

		// Returns every matching element in the document in document order; subclasses use only
		// the first.
		elements = document.getElementsByTagName(strElementTag);

		return elements;
	}

	/** The value form-encoded in UTF-8, for a parameter of a form body. */
	protected static String encodeParam(String s) {
		try {
			// String.valueOf turns a null argument into the text "null", so a null value is sent
			// as "null" rather than failing.
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}

	/**
	 * Returns 0 for success, 1 to 7 for the known failure statuses in the order tested below, and
	 * 99 for a null or unrecognised status. Matching ignores case, and the first match wins.
	 */
	protected static int IsResultSuccess(String ServerStatus) {
		int iSuccess = 99;

		if (null != ServerStatus) {
			if (0 == ServerStatus.compareToIgnoreCase(SERVER_STATUS_SUCCESS)) {
				iSuccess = 0;
			} else if (0 == ServerStatus.compareToIgnoreCase(SERVER_STATUS_AUTH_FAILED)) {
				iSuccess = 1;
				Log.e(TAG, "fnIsSuccess(). Failed!! Authentication Fail (ticket is expired)");
			} else if (0 == ServerStatus.compareToIgnoreCase(SERVER_STATUS_INVALID_SERVICE_ID)) {
				iSuccess = 2;
				Log.e(TAG, "fnIsSuccess(). Failed!! Invalid Service ID (ticket is not found)");
			} else if (0 == ServerStatus.compareToIgnoreCase(SERVER_STATUS_NO_DEVICE_EXIT)) {
				iSuccess = 3;
				Log.e(TAG, "fnIsSuccess(). Failed!! No Device Exist");
			} else if (0 == ServerStatus.compareToIgnoreCase(SERVER_STATUS_NO_RIGHT)) {
				iSuccess = 4;
				Log.e(TAG, "fnIsSuccess(). Failed!! No Right");
			} else if (0 == ServerStatus.compareToIgnoreCase(SERVER_STATUS_NO_USER_EXIST)) {
				iSuccess = 5;
				Log.e(TAG, "fnIsSuccess(). Failed!! No User Exist");
			} else if (0 == ServerStatus.compareToIgnoreCase(SERVER_STATUS_SERVICE_ERROR)) {
				iSuccess = 6;
				Log.e(TAG, "fnIsSuccess(). Failed!! Service error");
			} else if (0 == ServerStatus.compareToIgnoreCase(SERVER_STATUS_INVALID_XML)) {
				iSuccess = 7;
				Log.e(TAG, "fnIsSuccess(). Failed!! Invalid xml document");
			}
		}

		return iSuccess;
	}

	private static HttpURLConnection getHttpClient_HTTP(String strURL, String para) {
		URL url = null;
		HttpURLConnection urlConnection = null;

		try {
			// para is appended as is, so it must begin with "/" when strURL has no trailing slash.
			url = new URL(strURL + para);
			Log.e(TAG, "getHttpClient_HTTP, URL: " + url.toString());
			urlConnection = (HttpURLConnection) url.openConnection();
			// A read waits at most 60000 ms, which is 60 seconds, before it throws and tryConnect
			// returns null.
			urlConnection.setReadTimeout(60000);
			urlConnection.setUseCaches(false); // Cannot cache
			urlConnection.setRequestProperty("Accept-Encoding", "UTF-8");
			urlConnection.setRequestProperty("Charsert", "UTF-8");
			// Lets tryConnect obtain the output stream; HttpURLConnection then sends the request
			// as a POST.
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return urlConnection;
	}

	private static HttpsURLConnection getHttpClient_HTTPS(String strURL, String para) {
		URL url = null;
		HttpsURLConnection urlConnection = null;

		try {
			url = new URL(strURL + para);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setReadTimeout(60000);
			urlConnection.setUseCaches(false); // Cannot cache
			urlConnection.setRequestProperty("Accept-Encoding", "UTF-8");
			urlConnection.setRequestProperty("Charsert", "UTF-8");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return urlConnection;
	}

	private static void showHttpHeader(HttpURLConnection urlConnection) {
		Map<String, List<String>> mapHeader = null;
		Set<String> setKeys = null;
		String[] arrayKeys = null;

		mapHeader = urlConnection.getHeaderFields();
		setKeys = mapHeader.keySet();
		arrayKeys = (String[]) setKeys.toArray(new String[setKeys.size()]);
	}
}
