/*
 * Requests a service area from the server. fnStart escapes the user id and password into a
 * getservicearea XML body and posts it to AEE_RELAYSERVER_URL plus /aae/getservicearea. It then
 * parses the reply into three static fields. The getters only read those fields, so they mean
 * something only after fnStart returns, and they describe its most recent call. The state is
 * static and is cleared at the start of each call, so overlapping calls overwrite each other's
 * results.
 */
package com.teltario.service.asuscloud.client;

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

public class AAEGetServiceArea extends AAEHttp {

    private static final String TAG = AAEGetServiceArea.class.getSimpleName();

    private static final String AEE_GETSERVICEAREA_PATH = "/aae/getservicearea";

    private static String mServerStatus = null;
    private static String mServiceAreaURL = null;
    private static String mPayLoadTimeStamp = null;

    /**
     * Resetting first means any failure later in fnStart leaves all three fields null rather than
     * holding values from an earlier call.
     */
    private static void clearData() {
        mServerStatus = null;
        mServiceAreaURL = null;
        mPayLoadTimeStamp = null;
    }

    public static void fnStart(String strName, String strPWD) {

        clearData();

        HttpURLConnection urlConnection = 
        (HttpURLConnection)getHttpClient(AEE_RELAYSERVER_URL, AEE_GETSERVICEAREA_PATH);

        // Ends the call with every field still null from clearData.
        if (null == urlConnection) {
            Log.e(TAG, "start(), Error!! failed to getHttpClient()...");
            return;
        }

        String strXMLBody = generateXMLBody(strName, strPWD);

        // tryConnect is given the body; a null result ends the call here with no parsing and the
        // fields still null.
        String strResponseXML = tryConnect(urlConnection, strXMLBody);
        if (null == strResponseXML) {
            Log.e(TAG, "start(), Error!! failed to tryConnect()...");
            return;
        }

        parseResponseXML(strResponseXML);
    }

    public static int fnIsSuccess() {
        // Passes the raw status text to IsResultSuccess; that text is null after any failed
        // request or parse.
        return IsResultSuccess(mServerStatus);
    }
    
    public static String fneGetServerAreaURL() {
        return mServiceAreaURL;
    }
    
    public static String fnGetPayloadTimeStamp() {
        return mPayLoadTimeStamp;
    }

    private static String generateXMLBody(String strUserID, String strPasswd) {
        String xml = null;

        // Both values are escaped before %s substitution. A null argument is written as the text
        // null, because String.format prints null for a null %s argument.
        xml = String.format
                (
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><getservicearea>\n"+
                        "  <userid>%s</userid>\n"+
                        "  <passwd>%s</passwd>\n"+
                        "</getservicearea>\n", escapeXml(strUserID), escapeXml(strPasswd)
                );
        
        return xml;
    }

    // Escapes XML markup characters so user input cannot alter the request structure
    static String escapeXml(String text) {
        // Null passes through unchanged. Example: a<b&c becomes a&lt;b&amp;c, with the & handled
        // before the < so its output is not escaped twice.
        if (null == text) {
            return null;
        }
        // "&" must be replaced first. Otherwise the "&" inside "&lt;" would be escaped again,
        // turning "<" into "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static void parseResponseXML(String inputXML) {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Entity references are kept as reference nodes rather than replaced by their text.
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            Document document = documentBuilder
                    .parse(new ByteArrayInputStream(inputXML.getBytes(AAEConstData.ENCODE_UTF8)));
            // normalize joins adjacent text nodes, so each child element's value sits in one text
            // node; getProperties relies on this by reading only getFirstChild.
            document.getDocumentElement().normalize();

            NodeList elements = getElementsByTag(document, RESPONSE_ELEMENT_TAG_GETSERVICEAREA);
            int iElementLength = elements.getLength();
            if ( 0 == iElementLength ) {
                Log.e(TAG, "parseResponseXML(), no elements for this TAG: " +
                        RESPONSE_ELEMENT_TAG_GETSERVICEAREA);
                return;
            }

            // Notice: there is only one element for getservicearea
            getProperties( elements.item(0) );

        } catch (ParserConfigurationException e) {
            // Each parse failure is printed and swallowed, leaving the fields as clearData set
            // them.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private static void getProperties(Node nodeElement) {
        String name = null;
        String value = null;

        NodeList properties = nodeElement.getChildNodes();
        // The children include whitespace text nodes between elements. Those nodes have no child,
        // so the check below skips them, and it skips empty elements too.
        for (int j = 0; j < properties.getLength(); j++) {
            Node property = properties.item(j);
            if (null == property.getFirstChild()) {
                continue;
            }

            name = property.getNodeName();
            // Only the first child's value is taken. For <status>0</status>, name is status and
            // value is 0, which sets mServerStatus to 0.
            value = property.getFirstChild().getNodeValue();

            // Names match case-insensitively, and unknown names are ignored. When a name appears
            // more than once, its last occurrence wins.
            if (name.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_STATUS)) {
                mServerStatus = value;
            } else if (name.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_SERVICEAREA)) {
                mServiceAreaURL = value;
            } else if (name.equalsIgnoreCase(RESPONSE_ATTRIBUTE_TAG_TIME)) {
                mPayLoadTimeStamp = value;
            }
        }
    }
}
