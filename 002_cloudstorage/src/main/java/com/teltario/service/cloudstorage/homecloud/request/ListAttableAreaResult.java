/*
 * Turns a ListAttachableArea answer body into a result: parse reads the status, and only on status
 * 0 builds one AttachableArea per attachablearea element.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** ListAttachableArea API's result: status 0 with the areas, 2 when the user is refused. */
public class ListAttableAreaResult extends HcRequestResult {
    /**
     * Starts empty, so a refused or failed status gives a zero-length array, never null.
     */
    private AttachableArea[] mAreas = new AttachableArea[0];

    private ListAttableAreaResult(int status) {
        super(status, status == 0);
    }

    public AttachableArea[] getAttachableAreas() {
        return mAreas;
    }

    static ListAttableAreaResult parse(String responseBody) throws IOException {
        Document doc = XmlResponseHandler.INSTANCE.handleResponse(responseBody);
        // An unreadable body gives null and fails like a network error, which execute reports as
        // 206.
        if (doc == null) {
            throw new IOException("no answer");
        }
        ListAttableAreaResult result;
        try {
            // A missing or non-numeric status, e.g. "ok", fails here and also becomes an
            // IOException.
            result = new ListAttableAreaResult(Integer.parseInt(XmlResponseHandler.INSTANCE.getStringElement(doc, "status")));
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        if (result.isResultSuccess()) {
            NodeList areas = XmlResponseHandler.INSTANCE.getElementsByTag(doc, "attachablearea");
            result.mAreas = new AttachableArea[areas.getLength()];
            for (int i = 0; i < areas.getLength(); i++) {
                // Each node is cast to Element; AttachableArea keeps the first match of each child
                // tag, or null.
                result.mAreas[i] = new AttachableArea((Element) areas.item(i));
            }
        }
        return result;
    }
}
