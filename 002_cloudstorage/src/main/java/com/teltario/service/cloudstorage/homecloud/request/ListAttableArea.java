/*
 * Asks the user's AAE server which areas the user may attach to. The constructor builds the URL
 * and XML body from the UserContext, execute posts them, and the answer is parsed into a
 * ListAttableAreaResult.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/** ListAttachableArea API request: the areas that the user may reach, on the user's AAE server. */
public class ListAttableArea extends HcAaeRequest<ListAttableAreaResult> {
    private static final String REQUEST_PATH = "/aae/" + HcConstants.API_LISTATTACHABLEAREA;

    public ListAttableArea(UserContext userContext) {
        super(userContext, userContext.getDeviceManagerUrl() + REQUEST_PATH, createRequestbody(userContext));
    }

    private static HttpEntity createRequestbody(UserContext userContext) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><listattachablearea>"
                + "<cusid>" + userContext.getCusId() + "</cusid>"
                + "<userticket>" + userContext.getUserTicket() + "</userticket>"
                + "<userid>" + escapeXml(userContext.getUserId()) + "</userid>"
                + "<passwd>" + escapeXml(userContext.getPassword()) + "</passwd>"
                + "</listattachablearea>";
        return new StringEntity(body, StandardCharsets.UTF_8);
    }

    @Override
    protected ListAttableAreaResult onReceiveResponse(HttpResponse response) throws IOException {
        // A non-2xx or unreadable answer throws IOException, which execute reports as 206.
        return ListAttableAreaResult.parse(answer(response));
    }
}
