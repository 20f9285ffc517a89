/*
 * Asks a device manager to wake one device. The caller names the host and the device id, the body
 * carries the user's customer id, both tickets and that device id, and the answer becomes a
 * WakeupDeviceResult.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/** WakeupDevice API request: the device manager at host wakes the device whose NIC is alive. */
public class WakeupDevice extends HcAaeRequest<WakeupDeviceResult> {
    private static final String REQUEST_PATH = "/aae/" + HcConstants.API_WAKEUPDEVICE;

    public WakeupDevice(UserContext userContext, String host, String deviceId) {
        super(userContext, "https://" + host + REQUEST_PATH, createRequestbody(userContext, deviceId));
    }

    private static HttpEntity createRequestbody(UserContext userContext, String deviceId) {
        // Unlike ListAttableArea, the body carries the device ticket and no user id or password.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><wakeupdevice>"
                + "<cusid>" + userContext.getCusId() + "</cusid>"
                + "<userticket>" + userContext.getUserTicket() + "</userticket>"
                + "<deviceticket>" + userContext.getDeviceTicket() + "</deviceticket>"
                + "<deviceid>" + deviceId + "</deviceid>"
                + "</wakeupdevice>";
        return new StringEntity(body, StandardCharsets.UTF_8);
    }

    @Override
    protected WakeupDeviceResult onReceiveResponse(HttpResponse response) throws IOException {
        // A non-2xx answer throws IOException, which execute reports as 206.
        return WakeupDeviceResult.parse(answer(response));
    }
}
