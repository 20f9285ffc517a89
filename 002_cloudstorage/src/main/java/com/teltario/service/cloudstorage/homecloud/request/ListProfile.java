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
 * ListProfile API request.
 *
 */
public class ListProfile extends HcAaeRequest<ListProfileResult>{

	private static final String TAG = "ListProfile";
	private static final boolean DBG = HcConstants.DBG;

	private static final String REQUEST_PATH = "/aae/listprofile";
	
	private String mFriendId;
    private String mDeviceId;

	/**
     * Constructor.
     *
     * @param userContext The UserContext which represents an user who will list the device nodes.
     * @throws HcOperationException If cusid or userticket of user context is invalid.
     */
	public ListProfile(final UserContext userContext,final String friendId,final String deviceId) throws HcOperationException {
		// The body is built by a static helper because it has to exist before super() runs, when
		// no instance fields are set yet; the URL is the context's device manager URL plus the
		// fixed path.
		super(userContext, userContext.getDeviceManagerUrl() + REQUEST_PATH, createRequestbody(userContext, friendId,deviceId));
        mFriendId = friendId;
        mDeviceId = deviceId;
	}

    /**
     * 
     * @return Friend's ID.
     */
	public String getFriendId() {
		return mFriendId;
	}

    /**
     * 
     * @return Friend's Device ID.
     */
	public String getDeviceId() {
		return mDeviceId;
	}

    /**
     * Constructor.Do not need friend's ID and device ID
     *
     * @param userContext The UserContext which represents an user who will list the device nodes.
     * @throws HcOperationException If cusid or userticket of user context is invalid.
     */	
	public ListProfile(UserContext userContext) throws HcOperationException {
		// Empty strings, not null, so the friendid and deviceid elements are sent empty;
		// String.format would write the text "null" for a null argument.
		this(userContext, "", "");
	}
	
    /**
     * Constructor.
     *
     * @param userContext The UserContext which represents an user who will list the device nodes.
     * @param host String that indicates a host for the HTTP request.
     * @param friendId Friend's ID.
     * @param deviceId String that indicates a device id.
     * @throws HcOperationException If cusid or userticket of user context is invalid.
     */
	public ListProfile(UserContext userContext, String host ,String friendId,String deviceId) throws HcOperationException {
		// Only the scheme is fixed to https here; host is inserted as given, so it must not carry
		// its own scheme or a trailing slash.
		super(userContext, "https://" + host + REQUEST_PATH, createRequestbody(userContext, friendId,deviceId));
        mFriendId = friendId;
        mDeviceId = deviceId;
	}
	
    /**
     * Constructor.Do not need friend's ID and device ID
     *
     * @param userContext The UserContext which represents an user who will list the device nodes.
     * @param host String that indicates a host for the HTTP request.
     * @throws HcOperationException If cusid or userticket of user context is invalid.
     */
	public ListProfile(UserContext userContext, String host) throws HcOperationException {
		// Same empty-string rule as the one-argument constructor, with an explicit host.
		this(userContext, host, "", "");
	}	

	/**
     * Prepare the RequestEntity.
     * 
     * @param userContext The UserContext which represents an user who will list the device nodes.
     * @param friendId String that indicates a device list of friend id for the HTTP request.
     * @param deviceId String that indicates a device list of device id for the HTTP request.
     * @return The HttpEntity of HTTP request of the Request.
     * @throws HcOperationException If cusid or userticket of user context is invalid.
     */
	private static HttpEntity createRequestbody(UserContext userContext,String friendId,String deviceId) throws HcOperationException {

        // The placeholder order is cusid, userticket, deviceticket, friendid, deviceid and must
        // match the argument order of the format call below.
        final String XML_RES_LISTPROFILE_FORMAT = 
		"<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
		"<listprofile>\n" +
		"  <cusid>%s</cusid>\n" +
        "  <userticket>%s</userticket>\n" +
        "  <deviceticket>%s</deviceticket>\n" +
        "  <friendid>%s</friendid>\n" +
        "  <deviceid>%s</deviceid>\n" +
		"</listprofile>\n";

        try {
            String requestBody = String.format(XML_RES_LISTPROFILE_FORMAT, userContext.getCusId(), userContext.getUserTicket(),
                    							userContext.getDeviceTicket(),friendId,deviceId);
            // The entity's charset matches the utf-8 declared in the XML prolog.
            return new StringEntity(requestBody, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            // An unsupported UTF-8 charset is reported as HcOperationException 6002, so callers
            // deal with one exception type.
            throw new HcOperationException(6002, "function is unsupported on the device.");
        }
    }

	/**
     * This method handles the response and parse the result into a #{@link ListProfileResult}
     *
     * @throws IOException If the request was failed unexpectly.
     */
	@Override
    protected ListProfileResult onReceiveResponse(HttpResponse response) throws IOException {

        HttpEntity responseEntity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();
        // The body is read before the status check so that a failing response's body becomes the
        // exception message.
        String responseBody = EntityUtils.toString(responseEntity);
        // Integer division accepts any 2xx code: 204 / 100 == 2, while 301 / 100 == 3 fails.
        boolean isSuccess = statusLine.getStatusCode() / 100 == 2;
        
        if (!isSuccess) {
            if (DBG) Log.e(TAG, "getStatusCode() = " + statusLine.getStatusCode());
            throw new IOException(responseBody);
        }
        // A 2xx reply only means the HTTP call worked; the service's own result is the status
        // element inside the body.
        return ListProfileResult.parse(responseBody);
    }

}
