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
 * ObtainToken API request.
 * 
 * 
 */
public class ObtainToken extends HcAwsRequest<ObtainTokenResult> {
	private static final String TAG = "ObtainToken";
	private static final boolean DBG = HcConstants.DBG;

    
    private String mUserId;
    private String mAccessCode;
    private String mDeviceId;

    private static final String isverbos = "1";
	
    /**
     * Returns the id of an user who will obtain the token.
     *
     * @return The id of an user who will obtain the token.
     */
    public String getUserId() {
        return mUserId;
    }
    
    /**
     * Returns the access code of an user who will obtain the token.
     *
     * @return The accesscode of an user who will obtain the token.
     */
    public String getAccessCode() {
        return mAccessCode;
    }
    
    /**
     * Returns the deviceId.
     *
     * @return The device's ID of the device who will obtain the token.
     */
    public String getDeviceId() {
        return mDeviceId;
    }
    
    /**
     * Constructor.
     * 
     * @param userContext The UserContext which represents an user who will get a token.
     * @param userId The id of the user who will obtain the token.
     * @param deviceId The id of the NAS device that registerd to HC.
     * @param host The host for connect.
     * @param accesscode The access code that obtain from the ListProvideServer request.
     * @throws HcOperationException If cusid of user context is invalid.
     */ 	    
	public ObtainToken(UserContext userContext, String userId, String deviceId, String host, String accesscode) throws HcOperationException {
        // Only userId and the access code go into the body; deviceId is kept for getDeviceId and
        // is not sent.
        super(userContext, createUrl(host), createRequestbody(userId, accesscode));

        mUserId = userId;
        mDeviceId = deviceId;
        mAccessCode = accesscode;
    }
	
	@Override
    protected ObtainTokenResult onReceiveResponse(HttpResponse response) throws IOException {
        HttpEntity responseEntity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();
        String responseBody = EntityUtils.toString(responseEntity);
        // Any 2xx code counts as success; the service's own status is checked later by
        // ObtainTokenResult.parse.
        boolean isSuccess = statusLine.getStatusCode() / 100 == 2;        
        if (!isSuccess) {
            if (DBG) Log.e(TAG, "getStatusCode() = " + statusLine.getStatusCode());
            throw new IOException(responseBody);
        }
        return ObtainTokenResult.parse(responseBody);
	}
	
    private static HttpEntity createRequestbody(String userId, String accesscode) throws HcOperationException {

        // The placeholder order is userid, accesscode, isverbos and must match the format
        // arguments.
        final String XML_GETTOKEN_FORMAT = 
                        "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                        "<obtaintoken>\n" +
                        "  <userid>%s</userid>\n" +
                        "  <accesscode>%s</accesscode>\n" +
                        "  <isverbos>%s</isverbos>\n" +  
                        "</obtaintoken>\n";

        try {
            // isverbos is always sent as "1".
            String requestBody = String.format(XML_GETTOKEN_FORMAT, escapeXml(userId), escapeXml(accesscode), "1");
            return new StringEntity(requestBody, "UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            throw new HcOperationException(6002, "function is unsupported on the device.");
        }
    }

    protected static String createUrl(String host) {
        Log.d(TAG, "createUrl host="+host);
        // The host has no scheme and no trailing slash; the path itself ends with a slash.
        return "https://"+host+"/sg/member/obtaintoken/";
    }

}
