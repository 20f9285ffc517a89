/*
 * Reads the status of a WakeupDevice answer; status 0 counts as success, and any other number is
 * kept as the result code.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import org.w3c.dom.Document;

/** WakeupDevice API's result: status 0 when the wake-up call went out. */
public class WakeupDeviceResult extends HcRequestResult {

    private WakeupDeviceResult(int status) {
        super(status, status == 0);
    }

    static WakeupDeviceResult parse(String responseBody) throws IOException {
        Document doc = XmlResponseHandler.INSTANCE.handleResponse(responseBody);
        try {
            // Any failure reading the status, e.g. a missing or non-numeric one, becomes an
            // IOException.
            return new WakeupDeviceResult(Integer.parseInt(XmlResponseHandler.INSTANCE.getStringElement(doc, "status")));
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
}
