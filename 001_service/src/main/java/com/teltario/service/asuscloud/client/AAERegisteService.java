/*
 * Registration call against the account web service, with results kept in static fields. fnStart
 * clears those fields, opens a connection to the account host, sends the form-encoded params as
 * the body, and parses the XML reply. The fields are filled from the first result element. Callers
 * read the outcome afterwards through fnIsSuccess and the getters. The fields are shared by all
 * callers and describe only the latest fnStart, so fnStart must come first, and a later call
 * replaces the earlier results.
 */
package com.teltario.service.asuscloud.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AAERegisteService extends AAEHttp {
	private static final String TAG = AAERegisteService.class.getSimpleName();

	/**
	 * The system property "teltario.account.url" overrides the default HTTPS base when set.
	 */
	private static final String ASUS_ACCOUNT_HOST = System.getProperty("teltario.account.url", "https://account.example");
	private static final String AEE_GETSERVICEAREA_PATH = "/ws/awscusinfo.asmx/call";

	
	/**
	 * Each field stays null until a reply supplies it, so a failed call leaves fnIsSuccess
	 * returning 99.
	 */
	private static String mRegistStatus				= null;
	private static String mRegistStatusDesc			= null;
	private static String mRegistReturnDataType		= null;
	private static String mRegistReturnData			= null;

	private static void clearData() {
		mRegistStatus			= null;
		mRegistStatusDesc		= null;
		mRegistReturnDataType	= null;
		mRegistReturnData		= null;
	}

	public static void fnStart(Map<String, String> params) {
		HttpURLConnection urlConnection = null;
		String strXMLBody = null;
		String strResponseXML = null;

		// Done first so that an early return, such as a null connection or no response, does not
		// leave results from the previous call.
		clearData();

		urlConnection = (HttpURLConnection) getHttpClient(ASUS_ACCOUNT_HOST, AEE_GETSERVICEAREA_PATH);
		if (null == urlConnection) {
			return;
		}

		// params must be non-null; an empty map gives an empty body, which is still written.
		strXMLBody = generateParams(params);
		strResponseXML = tryConnect(urlConnection, strXMLBody);
		if (null == strResponseXML) {
			return;
		}
		parseResponseXML(strResponseXML);
	}

	public static int fnIsSuccess() {
		return IsResultSuccess(mRegistStatus);
	}

	public static String fneGetRegistStatusDesc() {
		return mRegistStatusDesc;
	}

	public static String fnGetRegistReturnDataType() {
		return mRegistReturnDataType;
	}
	public static String fnGetRegistReturnData() {
		return mRegistReturnData;
	}

	private static String generateParams(Map<String, String> params) {
		StringBuffer param = new StringBuffer();
		for (String key : params.keySet()) {
			// Each pair is prefixed with "&", so {a=1, b="x y"} becomes "&a=1&b=x+y", in the map's
			// iteration order.
			param.append("&");
			param.append(encodeParam(key)).append("=").append(encodeParam(params.get(key)));
		}
		return param.toString();
	}
	
	private static void parseResponseXML(String inputXML) {
		DocumentBuilderFactory dbFactory = null;
		DocumentBuilder documentBuilder = null;
		Document document = null;
		NodeList elements = null;
		int iElementLength = 0;

		try {
			dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// Rejects any DOCTYPE in the reply when the parser supports the feature; when it
				// does not, parsing goes ahead without it.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature
			}
			documentBuilder = dbFactory.newDocumentBuilder();
			document = documentBuilder.parse((new ByteArrayInputStream(inputXML
					.getBytes("UTF-8"))));
			// Merges adjacent text nodes, so that getProperties sees a value's full text as one
			// first child.
			document.getDocumentElement().normalize();

			elements = getElementsByTag(document, RESPONSE_REGIST_TAG_WSRESULT);
			iElementLength = elements.getLength();
			if (0 == iElementLength) {
				return;
			}

			// Only the first result element is read; a reply without one leaves all fields null.
			getProperties(elements.item(0));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void getProperties(Node nodeElement) {
		Node oChildNode = null;
		NodeList nlChildNodes = nodeElement.getChildNodes();
		String name = null;
		String value = null;
		
		for(int j = 0; j < nlChildNodes.getLength(); j++) {
			oChildNode = nlChildNodes.item(j);
			// Skips childless nodes, such as whitespace text and empty elements. Only direct
			// children are looked at.
			if (null != oChildNode.getFirstChild()) {
				name = oChildNode.getNodeName();
				value = oChildNode.getFirstChild().getNodeValue();
				
				// Tag names match without regard to case, and a repeated tag overwrites the value
				// taken earlier.
				if (name.equalsIgnoreCase(RESPONSE_REGIST_TAG_RESULTCODE)) {
					mRegistStatus = value;
				} else if (name.equalsIgnoreCase(RESPONSE_REGIST_TAG_RESULTDESC)) {
					mRegistStatusDesc = value;
				} else if (name.equalsIgnoreCase(RESPONSE_REGIST_TAG_RETURNDATATYPE)) {
					mRegistReturnDataType = value;
				} else if (name.equalsIgnoreCase(RESPONSE_REGIST_TAG_RETURNDATA)) {
					mRegistReturnData = value;
				}
				
			}
		}
	}
}
