package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;

import net.yostore.aws.api.ApiConfig;

import org.w3c.dom.Document;

/**
 * ObtainToken API's result.
 * 
 * The value of the result is valid only if the operation is successful.
 * The value of the result will be null if the operation is failed.
 * 
 */
public class ObtainTokenResult extends HcRequestResult {
    private static final String TAG = "ObtainTokenResult";
    
    /** An empty token result. */
    public static final ObtainTokenResult FAILED = new ObtainTokenResult(999, null, false);
    
    /**
     * Non-empty on every successful result and null on every failed one.
     */
    private String mToken;    
    private static final String ELEMENT_STATUS = "status";
    private static final String ELEMENT_TOKEN = "token";
    private static final String ELEMENT_INFO_RELAY = "inforelay";
    private static final String ELEMENT_FILE_RELAY = "filerelay";
    private static final String ELEMENT_RSS_RELAY = "rssrelay";
    private static final String ELEMENT_CONTENT_RELAY = "contentrelay";
    private static final String ELEMENT_WEB_RELAY = "webrelay";
    private static final String ELEMENT_MEDIA_RELAY = "mediarelay";        
    private static final String ELEMENT_SEARCH_SERVRE = "searchserver";
    private static final String ELEMENT_JOB_RELAY = "jobrelay";
    private static final String ELEMENT_PACKAGE_DISPLAY = "display";
    private static final String ELEMENT_CAPACITY = "capacity";
    private static final String ELEMENT_EXPIREDATE = "expire";
    private static final String ELEMENT_TEAMFOLDERID = "teamfolderid";
    private static final String ELEMENT_DISKFREESPACE = "diskfreespace";
    private static final String ELEMENT_ADMINACCOUNT = "teamadmin";

    /**
     * These fields are filled only for successful results and stay null otherwise.
     */
    private String mInfoRelay;
    private String mFlieRelay;
    private String mRssRelay;
    private String mContentRelay;
    private String mWebRelay;
    private String mMediaRelay;
    private String mSearchServer;
    private String mJobRelay;
    private String mPackageDispaly;
    private String mCapacity;
    private String mExpireDate;
    private String mTeamFolderId;
    private String mDiskFreeSpace;
    private String mAdminAccount;
    
    /**
     * Returns the the token that was obtained.
     * 
     * @return The token that was obtained.
     */
    public String getToken() {
        return mToken;
    }
    
    /**
     * Returns the the infoRelay that was obtained.
     * 
     * @return The infoRelay that was obtained.
     */
    public String getInfoRelay() {
        return mInfoRelay;
    }
    /**
     * Returns the the fileRelay that was obtained.
     * 
     * @return The fileRelay that was obtained.
     */
    public String getFlieRelay() {
        return mFlieRelay;
    }
    /**
     * Returns the the rssRelay that was obtained.
     * 
     * @return The rssRelay that was obtained.
     */
    public String getRssRelay() {
        return mRssRelay;
    }
    /**
     * Returns the the contentRelay that was obtained.
     * 
     * @return The contentRelay that was obtained.
     */
    public String getContentRelay() {
        return mContentRelay;
    }
    /**
     * Returns the the webRelay that was obtained.
     * 
     * @return The webRelay that was obtained.
     */
    public String getWebRelay() {
        return mWebRelay;
    }
    /**
     * Returns the the mediaRelay that was obtained.
     * 
     * @return The mediaRelay that was obtained.
     */
    public String getMediaRelay() {
        return mMediaRelay;
    }
    /**
     * Returns the the searchServer that was obtained.
     * 
     * @return The searchServer that was obtained.
     */
    public String getSearchServer() {
        return mSearchServer;
    }
    /**
     * Returns the the jobRelay that was obtained.
     * 
     * @return The jobRelay that was obtained.
     */
    public String getmJobRelay() {
        return mJobRelay;
    }
    
    public String getTeamFolderId(){
    	return mTeamFolderId;
    }

    public String getDiskFreeSpace(){
        return mDiskFreeSpace;
    }
    
    public String getAdminAccount(){
    	return mAdminAccount;
    }
    /**
     * Constructor.
     * 
     * @param status The status of the request. 
     * @param token The token that was obtained.
     * @param success Whether the request was successful.
     */
    private ObtainTokenResult(int status, String token, boolean success) {
        // Private, so instances come only from parse or the shared FAILED value.
        super(status, success);
        mToken = token;
    }

    /**
     * Parse response and make a ObtainTokenResult.
     * 
     * @param stringResponse The string response body that shall be parsed.
     * @return The parsed ObtainTokenResult
     * @throws IOException If the stringResponse cannot be parsed.
     */
    public static ObtainTokenResult parse(String stringResponse) throws IOException {
        ObtainTokenResult getTokenResult = null;
        Document doc = XmlResponseHandler.INSTANCE.handleResponse(stringResponse);
        if (doc != null) {
            // This initial value is never read: the parse below either sets status or throws.
            int status = 999;
            try {
                // A status that cannot be read or is not a number becomes an IOException.
                status = Integer.parseInt(XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_STATUS));
            } catch(Exception ex) {
                throw new IOException(ex.getLocalizedMessage());
            }
            String token = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_TOKEN);
            // Success needs both status 0 and a non-empty token; status 0 with an empty token
            // still gives an unsuccessful result that reports status 0.
            if (status == 0 && token != null && token.length() > 0) {
                getTokenResult = new ObtainTokenResult(status, token, true);
                getTokenResult.parseProperties(doc);
            }
            else {
                // The token is dropped on failure, so getToken returns null.
                getTokenResult = new ObtainTokenResult(status, null, false);
            }
        }
        else {
            // Every response that yields no document returns this one shared instance with status
            // 999.
            getTokenResult = ObtainTokenResult.FAILED;
        }
        
        return getTokenResult;
    }
    /**
     * Called only for successful results, after the token check.
     */
    private void parseProperties(Document doc) {
  		// inforelay
   		mInfoRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_INFO_RELAY);
        // filerelay
   		mFlieRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_FILE_RELAY);
	    // rssrelay
   		mRssRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_RSS_RELAY);	
	    // contentrelay
   		mContentRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_CONTENT_RELAY);
	    // webrelay
   		mWebRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_WEB_RELAY);
	    // mediarelay
   		mMediaRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_MEDIA_RELAY);
        // searchserver
        mSearchServer = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_SEARCH_SERVRE);
        // jobrelay
        mJobRelay = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_JOB_RELAY);
	    // display
        mPackageDispaly = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_PACKAGE_DISPLAY);
        // capacity
        mCapacity = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_CAPACITY);
        // expire
        mExpireDate = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_EXPIREDATE);
        // teamfolderid
        mTeamFolderId = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_TEAMFOLDERID);
        // diskfreespace
        mDiskFreeSpace = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_DISKFREESPACE);
        // adminaccount
        mAdminAccount = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_ADMINACCOUNT);
    }
    

    /**
     * 
     * @param port The port appended to the relay hosts, if any.
     * @return ApiConfig object.
     */
    public ApiConfig getApiConfig(String port) {
        // Only token, web, info and search relays, display, capacity, expire, team folder, free
        // space and team admin are copied; the file, rss, content, media and job relays are not.
        ApiConfig apicfg = new ApiConfig();
        // A null or empty port leaves the relay values exactly as received.
        if(port != null && port.length() > 0){
        	apicfg.token = mToken;
        	// Web relay and search server are plain hosts, so the port is appended: "h" with port
        	// "8080" gives "h:8080".
        	apicfg.webRelay = mWebRelay + ":" + port;
        	// The info relay carries a path, so the port goes before the slash: "h/x" with "8080"
        	// gives "h:8080/x"; every slash in the value gets the port inserted before it.
        	apicfg.infoRelay = mInfoRelay.replace("/", ":" + port + "/");
        	apicfg.searchServer = mSearchServer + ":" + port;
        	apicfg.packageDisplay = mPackageDispaly;
	        apicfg.capacity = mCapacity;
	        apicfg.expireDate = mExpireDate;
	        apicfg.teamFolderId = mTeamFolderId;
	        apicfg.diskFreeSpace = mDiskFreeSpace;
	        apicfg.teamAdmin = mAdminAccount;        
        }
        else{
	        apicfg.token = mToken;
	    	apicfg.webRelay = mWebRelay;
	    	apicfg.infoRelay = mInfoRelay;
	    	apicfg.searchServer = mSearchServer;
	        apicfg.packageDisplay = mPackageDispaly;
	        apicfg.capacity = mCapacity;
	        apicfg.expireDate = mExpireDate;
	        apicfg.teamFolderId = mTeamFolderId;
	        apicfg.diskFreeSpace = mDiskFreeSpace;
	        apicfg.teamAdmin = mAdminAccount;        
        }
        Log.d(TAG, "apicfg.webRelay    =" + apicfg.webRelay);        
        Log.d(TAG, "apicfg.infoRelay   =" + apicfg.infoRelay);
        Log.d(TAG, "apicfg.searchServer=" + apicfg.searchServer);        
        Log.d(TAG, "apicfg.teamFolderId=" + apicfg.teamFolderId);
        Log.d(TAG, "apicfg.diskFreeSpace=" + apicfg.diskFreeSpace);
        Log.d(TAG, "apicfg.teamAdmin = " + apicfg.teamAdmin);
        return apicfg;        
    }

}
