package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * UpdateProfile API request.
 * 
 * 
 */
public class UpdateProfile extends HcAaeRequest<String>{

	private static final String TAG = "UpdateProfile";
	private static final boolean DBG = HcConstants.DBG;

	private static final String REQUEST_PATH = "/aae/updateprofile";

	/**
     * Constructor.
     * 
     * @param userContext The UserContext which represents an user who will update the device profile.
     * @param strNATtype The NAT type of device that registe to server.
     * @throws HcOperationException If cusid or userticket of user context is invalid.
     */
	public UpdateProfile(UserContext userContext, String strNATtype) throws HcOperationException {
		// The URL is the context's device manager URL plus the fixed path.
		super(userContext, userContext.getDeviceManagerUrl() + REQUEST_PATH, createRequestbody(userContext, strNATtype));
	}

    /**
     * Constructor.
     * 
     * @param userContext The UserContext which represents an user who will update the device profile.
     * @param host String that indicates a host for the HTTP request.
     * @param strNATtype String that indicates a NAT type for the HTTP request.
     * @throws HcOperationException If cusid or userticket of user context is invalid.
     */
	public UpdateProfile(UserContext userContext, String host, String strNATtype) throws HcOperationException {
		// The scheme is fixed to https, so host must carry neither a scheme nor a trailing slash.
		super(userContext, "https://" + host + REQUEST_PATH, createRequestbody(userContext, strNATtype));
	}

    /**
     * Prepare the RequestEntity.
     * 
     * @param userContext The UserContext which represents an user who will update the device profile.
     * @param natType String that indicates a NAT type for the HTTP request.
     * @return The HttpEntity of HTTP request of the Request.
     * @throws HcOperationException If cusid or userticket of user context is invalid.
     */
	private static HttpEntity createRequestbody(UserContext userContext, String natType) throws HcOperationException {

        // The placeholder order is cusid, deviceid, deviceticket, nattype; devicestatus is always
        // sent as 2, and the NAT type is placed inside a quoted JSON value within the devicenat
        // element.
        final String XML_REQ_UPDATEPROFILE_FORMAT =         
        "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
        "<updateprofile>\n" +
        "  <cusid>%s</cusid>\n" +        
        "  <deviceid>%s</deviceid>\n" +
        "  <deviceticket>%s</deviceticket>\n" +
        "    <profile> \n" +
        "        <devicenat>{ \"nattype\" : \"%s\"}</devicenat> \n" +
        "        <devicestatus>2</devicestatus> \n" +
        "    </profile> \n" +
        "</updateprofile>\n";

        try {
            // The device id comes from the context, not from a parameter.
            String requestBody = String.format(XML_REQ_UPDATEPROFILE_FORMAT, userContext.getCusId(),
                                                userContext.getDeviceId(), userContext.getDeviceTicket(), natType);
            if (DBG) Log.d(TAG, "requestBody=" + requestBody);
            return new StringEntity(requestBody, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            throw new HcOperationException(6002, "function is unsupported on the device.");
        }
    }

	/**
     * This method handles the response.
     *
     * @throws IOException If the request was failed unexpectly.
     */
	@Override
    protected String onReceiveResponse(HttpResponse response) throws IOException {

        HttpEntity responseEntity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();
        // The body is read before the status check so that a failing response's body becomes the
        // exception message.
        String responseBody = EntityUtils.toString(responseEntity);
        if (DBG) Log.d(TAG, "responseBody=" + responseBody);
        
        // Any 2xx code counts as success: 204 / 100 == 2.
        boolean isSuccess = statusLine.getStatusCode() / 100 == 2;
        if (!isSuccess) {
            if (DBG) Log.e(TAG, "getStatusCode() = " + statusLine.getStatusCode());
            throw new IOException(responseBody);
        }
        // The raw body is returned unparsed; a status element inside it is not checked here, so a
        // 2xx reply always returns normally.
        return responseBody;
    }

}
