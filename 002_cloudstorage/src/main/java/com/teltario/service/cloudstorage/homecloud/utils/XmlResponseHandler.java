/*
 * Turns an HTTP response body into a DOM Document and reads text out of it. The HttpResponse
 * overload reads the entity into a string and passes it to the String overload. That overload
 * parses the string as UTF-8 bytes and normalizes the tree. getElementsByTag and getStringElement
 * then query that Document by tag name. Callers use the single shared INSTANCE, since the
 * constructor is private.
 */
package com.teltario.service.cloudstorage.homecloud.utils;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlResponseHandler {
    public static final String TAG = "XmlResponseHandler";
    public static final boolean DBG = HcConstants.DBG;

    private XmlResponseHandler() {
    }

    public static final XmlResponseHandler INSTANCE = new XmlResponseHandler();

    /**
     * Returns null when the response carries no entity, so callers must handle null as well as an
     * IOException.
     */
    public Document handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            final String stringResponse = EntityUtils.toString(entity);
            return handleResponse(stringResponse);
        }
        return null;
    }

    public Document handleResponse(String stringResponse)
        throws IOException {
        Document doc = null;
        // Null or empty input yields null rather than a parse error.
        if (stringResponse == null || TextUtils.isEmpty(stringResponse)) {
            return null;
        }
        // Both a parser setup failure and malformed XML are rethrown as IOException carrying only
        // the message, so callers catch one exception type.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                .newInstance();
            // refuse external entities where the parser supports it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream response= new ByteArrayInputStream(
                    stringResponse.getBytes("UTF-8"));
            doc = db.parse(response);
            // Merges adjacent text nodes and drops empty ones throughout the tree under the root
            // element.
            doc.getDocumentElement().normalize();
            return doc;
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getLocalizedMessage());
        } catch (SAXException e) {
            throw new IOException(e.getLocalizedMessage());
        }
    }

    public NodeList getElementsByTag(Document doc,
        String strElementTag) {
        NodeList nodes = null;
        nodes = doc.getElementsByTagName(strElementTag);
        return nodes;
    }

    /**
     * Scans every element with this tag in document order and returns the first non-empty text
     * content. For example, <id></id> followed by <id>42</id> gives "42". Returns null when no
     * such element exists or every match is empty.
     */
    public String getStringElement(Document doc, String strElementTag) {
        NodeList nodes = null;
        nodes = doc.getElementsByTagName(strElementTag);
        if (nodes.getLength() == 0) {
            if (DBG) {
                Log.d(TAG,"can't find the element named : " + strElementTag);
            }
            return null;
        }
        String value = null;
        for(int i = 0; i < nodes.getLength(); i++){
            Node nNode = nodes.item(i);
            value = nNode.getTextContent();
            if(value != null && !TextUtils.isEmpty(value)){
                return value;
            }
        }

        return null;
    }
}
