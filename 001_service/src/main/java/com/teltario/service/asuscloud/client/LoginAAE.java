/*
 * Performs a device login against a cloud login endpoint and keeps the parsed reply in static
 * fields for later reads. fnStart clears the previous result, builds an XML login request and
 * sends it through the inherited connection helpers. It then walks the children of the first login
 * element in the reply, copying each known tag into a field. The getters read that shared state,
 * so they reflect only the latest fnStart call. A failed connection, send or parse leaves every
 * field at its cleared value.
 */
package com.teltario.service.asuscloud.client;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoginAAE extends AAEHttp {
	private static final String TAG = "LoginAAE";

	private static final String AEE_LOGIN_PATH = "/aae/login";
	
	/**
	 * These static fields are shared by every caller. Each holds the last value seen for its tag,
	 * or null when the reply lacked the tag or the login failed.
	 */
	private static String   mServerStatus   = null;
	private static String   mUserSVClevel   = null;
	private static String   mCUSID          = null;
	private static String   mUserTicket     = null;
	private static String   mDeviceID       = null;
	private static String   mDeviceTicket   = null;
	/**
	 * Server lists with eight slots each, allocated by fnStart. The matching count field gives
	 * both the next free slot and the number of filled entries.
	 */
	private static String[] mRelayInfo      = null;
	private static String[] mStunInfo       = null;
	private static String[] mTurnInfo       = null;
	private static String   mPayLoadTimeStamp   = null;
	private static String   mSSOFlag  = null;
	private static int mRelayCount = 0;
	private static int mStunCount  = 0;
	private static int mTurnCount  = 0;
	
	/**
	 * Resets every field so nothing from a previous login survives. The arrays become null and are
	 * re-created by fnStart.
	 */
	private static void clearData() {
		mServerStatus = null;
		mUserSVClevel = null;
		mCUSID        = null;
		mUserTicket   = null;
		mDeviceID     = null;
		mDeviceTicket = null;
		mRelayInfo    = null;
		mStunInfo     = null;
		mTurnInfo     = null;
		mPayLoadTimeStamp = null;
		mSSOFlag  = null;
		mRelayCount = 0;
		mStunCount  = 0;
		mTurnCount  = 0;
 	}

	public static void fnStart(String strServerAreaURL, String strMACAddress_MD5, String strName, String strPWD)
	{
		// Clearing first means an early return below leaves the status null and the counts zero,
		// rather than a previous login's values. The arrays must be allocated before parsing
		// because getProperties writes into them by index.
		clearData();
		mRelayInfo = new String[8];
		mStunInfo = new String[8];
		mTurnInfo = new String[8];
		HttpURLConnection conn = (HttpURLConnection) AAEHttp.getHttpClient(strServerAreaURL, LoginAAE.AEE_LOGIN_PATH);
		if(conn == null) {
			Log.e(TAG, "start(), Error!! failed to getHttpClient()...");
			return;
		}
		String strXMLBody = generateXMLBody(strName, strPWD, strMACAddress_MD5);

		// A null reply means the request yielded no body, and the method returns with the cleared
		// state.
		String strResponseXML = tryConnect(conn, strXMLBody);
		if(strResponseXML == null) {
			Log.e(TAG, "start(), Error!! failed to tryConnect()...");
			return;
		}
		parseResponseXML(strResponseXML);
	}

	/**
	 * Passes the status text from the last parsed reply, which is null when fnStart stopped before
	 * or during parsing.
	 */
	public static int fnIsSuccess() {
		return IsResultSuccess(mServerStatus);
	}
	
	public static String fnGetCUSID() {
		return mCUSID;
	}
	
	public static String fnGetUserTicket() {
		return mUserTicket;
	}
	
	public static String fnGetDeviceID() {
		return mDeviceID;
	}
	
	public static String fnGetDeviceTicket() {
		return mDeviceTicket; 
	}
	
	/**
	 * Returns the array itself, with eight slots. Only the first fnGetSIPCount() entries are
	 * filled and the rest are null.
	 */
	public static String[] fnGetSIPServer() {
		return mRelayInfo; 
	}
	
	public static String[] fnGetSTUNServer() {
		return mStunInfo;
	}
	
	public static String[] fnGetTURNServer() {
		return mTurnInfo;
	} 
	
	public static String fnGetSSOFlag() {
		return mSSOFlag; 
	}
	
	public static int fnGetSIPCount() {
		return mRelayCount; 
	}
	
	public static int fnGetSTUNCount() {
		return mStunCount; 
	}
	
	public static int fnGetTURNCount() {
		return mTurnCount;
	}
	
	/**
	 * Only the user id and password pass through escapeXml. The MD5 MAC, the model from
	 * Build.MODEL and the fixed type and permission values are inserted as given, and the
	 * deviceservice element is always sent empty.
	 */
	private static String generateXMLBody(String strUserID, String strPasswd, String strMACAddress_MD5) {
		String s = null;
		String strDeviceName        = Build.MODEL;
		String strDeviceType        = "13";
		String strPermission        = "0";
		s = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><login>\n  <userid>%s</userid>\n  <passwd>%s</passwd>\n  <devicemd5mac>%s</devicemd5mac>\n  <devicename>%s</devicename>\n  <deviceservice></deviceservice>\n  <devicetype>%s</devicetype>\n  <permission>%s</permission>\n</login>\n",
				AAEGetServiceArea.escapeXml(strUserID), AAEGetServiceArea.escapeXml(strPasswd), strMACAddress_MD5, strDeviceName, strDeviceType, strPermission);
		return s;
	}

	private static void parseResponseXML(String inputXML) {
		try {
			DocumentBuilderFactory dbFactory  = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so external entities are never resolved
			try {
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder        dBuilder   = dbFactory.newDocumentBuilder();
			Document               doc        = null;

			doc = dBuilder.parse(new ByteArrayInputStream(inputXML.getBytes("UTF-8")));
			// normalize merges adjacent text nodes so getProperties can read a whole value from
			// each element's first child.
			doc.getDocumentElement().normalize();
			NodeList ele = LoginAAE.getElementsByTag(doc, LoginAAE.RESPONSE_ELEMENT_TAG_LOGIN);
			int iElementLength = ele.getLength();
			// Only the first login element is read. A reply without one leaves the fields cleared.
			if (0 == iElementLength) {
				return;
			}

			LoginAAE.getProperties(ele.item(0));		
		}
		catch(ParserConfigurationException e) {
			// Parse failures are only printed, and the fields keep whatever was set before the
			// failure.
			e.printStackTrace();
		}
		catch(SAXException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Walks the direct children of the login element and matches their names case-insensitively.
	 * Children with no child node, such as empty elements and whitespace text between tags, are
	 * skipped. A repeated scalar tag keeps its last value, while relay, STUN and TURN tags append:
	 * two relay elements fill mRelayInfo[0] and [1] and leave mRelayCount at 2.
	 */
	private static void getProperties(Node nodeElement) {
		String strNodeName = null;
		String strNodeValue = null;

		NodeList nodeList = nodeElement.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);

			if (null == n.getFirstChild()) {
				continue;
			}

			strNodeName = n.getNodeName();
			strNodeValue = n.getFirstChild().getNodeValue();
			if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_STATUS)) {
				mServerStatus = strNodeValue;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_USERSVCLEVEL)) {
				mUserSVClevel = strNodeValue;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_UCSID)) {
				mCUSID = strNodeValue;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_USERTICKET)) {
				mUserTicket = strNodeValue;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_DEVICEID)) {
				mDeviceID = strNodeValue;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_DEVICETICKET)) {
				mDeviceTicket = strNodeValue;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_RELAYINFO)) {
				mRelayInfo[mRelayCount] = strNodeValue;
				mRelayCount++;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_STUNINFO)) {
				mStunInfo[mStunCount] = strNodeValue;
				mStunCount++;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_TURNINFO)) {
				mTurnInfo[mTurnCount] = strNodeValue;
				mTurnCount++;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_TIME)) {
				mPayLoadTimeStamp = strNodeValue;
			}
			else if (strNodeName.equalsIgnoreCase(LoginAAE.RESPONSE_ATTRIBUTE_TAG_SSOFLAG)) {
				mSSOFlag = strNodeValue;
			}
		}
	}
}
