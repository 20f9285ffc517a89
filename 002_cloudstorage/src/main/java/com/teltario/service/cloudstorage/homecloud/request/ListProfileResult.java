/*
 * Turns the XML body of a profile-listing reply into a result holding device nodes, a
 * device-ticket expiry time and a server time. The static parse builds a document through
 * XmlResponseHandler, reads the numeric status, and only for status 0 fills the node list through
 * parseProfileList, one node per profile element. The expiry and time fields are read whenever a
 * document was built, whatever the status. When no document is built, the result fails with status
 * 10, and a status that cannot be read as a number throws IOException.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.utils.XmlResponseHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ListProfile API's result.
 * 
 */
public class ListProfileResult extends HcRequestResult {

	private static final String TAG = "ListProfileResult";
	private static final boolean DBG = HcConstants.DBG;
    
    private static final String ELEMENT_STATUS = "status";
    private static final String ELEMENT_PROFILE = "profile";
    private static final String ELEMENT_DEVICE_ID = "deviceid";
    private static final String ELEMENT_DEVICE_STATUS = "devicestatus";
    private static final String ELEMENT_DEVICE_NAME = "devicename";
    private static final String ELEMENT_DEVICE_SERVICE = "deviceservice";
    private static final String ELEMENT_DEVICE_NAT = "devicenat";
    private static final String ELEMENT_DEVICE_DESC = "devicedesc";
    private static final String ELEMENT_DEVICE_IP = "deviceip";
    private static final String ELEMENT_DEVICE_TICKET_EXPIRETIME = "deviceticketexpiretime";
    private static final String ELEMENT_TIME = "time";
    
    /**
     * Filled only by parseProfileList, so it stays empty for a nonzero status or when no document
     * was built.
     */
    private ArrayList<DeviceNode> mDeviceNodes = new ArrayList<DeviceNode>();    
    private String mDeviceTicketExpireTime;    
    private String mTime;

    /**
     * Return an array of DeviceNodes of this request result.
     * 
     * @return an array of DeviceNodes of this request result.
     */
    public DeviceNode[] getDeviceNodes(){
    	// Sizing the array to the list lets toArray fill it in place, and each call hands out a
    	// new array, so callers cannot change this list through it.
    	DeviceNode[] ret = new DeviceNode[mDeviceNodes.size()];
    	mDeviceNodes.toArray(ret);
    	return ret;
    }
    
    /**
     * 
     * @return DeviceTicket's expire time.
     */
    public String getDeviceTicketExpireTime(){
    	return mDeviceTicketExpireTime;
    }
    
    /**
     * 
     * @return Current Server Time.
     */
    public String getServerTime(){
    	return mTime;
    }

    /**
     * Constructor.
     */
    private ListProfileResult(int status, boolean success) {
        // Only parse creates instances, passing the status it read and whether that status was 0.
        super(status, success);
    }

    /**
     * Parse a string response to a ListProfileResult.
     * 
     * @param responseBody The string response body that comes from the server.
     * @return The result of this request.
     * @throws IOException If the StringResponse cannot be parsed.
     */
    public static ListProfileResult parse(String responseBody) throws IOException {

    	ListProfileResult profileListResult = null;
        if (DBG) Log.d(TAG, "responseBody = " + responseBody);
        
        Document doc = XmlResponseHandler.INSTANCE.handleResponse(responseBody);
        if (doc != null) {
            int status = 10;
            try {
                // A non-numeric status makes parseInt throw; the catch logs it and rethrows it as
                // IOException, so parse never returns a result built on an unread status.
                status = Integer.parseInt(XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_STATUS));
            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
                throw new IOException(ex.getLocalizedMessage());
            }

            if (DBG) Log.d(TAG, "status = " + status);
            
            // Only status 0 counts as success; for example, status 2 gives a failed result with an
            // empty node list.
            if (status == 0) {
            	profileListResult = new ListProfileResult(status, true);            	            
            	profileListResult.parseProfileList(doc);
            }
            else {
            	profileListResult = new ListProfileResult(status, false);
            }
        }
        else {
        	// No document was built, so this failed result keeps a null expiry time and server
        	// time.
        	profileListResult = new ListProfileResult(10, false);
        }        
    	
        if(profileListResult != null){
        	// Runs for any built document, so a failed status can still carry the expiry and
        	// server time.
        	if(doc != null){        
        		// deviceTicket expiretime
       			profileListResult.mDeviceTicketExpireTime = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_DEVICE_TICKET_EXPIRETIME);
       		    // time
       			profileListResult.mTime = XmlResponseHandler.INSTANCE.getStringElement(doc, ELEMENT_TIME);
        	}
        }

        return profileListResult;
    }

    /**
     * Parse the profile list from a xml response doc.
     * 
     * @param doc the xml doc for listprofile xml.
     */
    private void parseProfileList(Document doc){
    	
        // Clearing first means the list holds only the nodes from this document.
        mDeviceNodes.clear();

        NodeList nodelist = XmlResponseHandler.INSTANCE.getElementsByTag(doc, ELEMENT_PROFILE);
        for (int i = 0; i < nodelist.getLength(); i++) {
            Node node = nodelist.item(i);
            NodeList childlist = node.getChildNodes();
            DeviceNode newdevicenode = new DeviceNode();
        	for(int j=0; j< childlist.getLength(); ++ j) {
        		Node child = childlist.item(j);        		        		
        		// Whitespace text between elements, and elements with no content, have no first
        		// child and are skipped, so an empty deviceid leaves the node without an ID.
        		if(null != child.getFirstChild()){        			
        			String key = child.getNodeName();
        			String val = child.getTextContent();
	                if (DBG) Log.d(TAG, "name = " + key);
	                if (DBG) Log.d(TAG, "value = " + val);
	                
	                // Names are compared ignoring case, and children with any other name are
	                // ignored.
	                if(key.equalsIgnoreCase(ELEMENT_DEVICE_ID)){
	                	newdevicenode.addID(val);	                          		               	
	                }else if(key.equalsIgnoreCase(ELEMENT_DEVICE_STATUS)){
	                	newdevicenode.addStatus(val);	                          		               	
	                }else if(key.equalsIgnoreCase(ELEMENT_DEVICE_NAME)){
	                	newdevicenode.addName(val);	                          		               	
	                }else if(key.equalsIgnoreCase(ELEMENT_DEVICE_SERVICE)){
	                	//Parse deviceService
	                    newdevicenode.addService(val);
                    }else if(key.equalsIgnoreCase(ELEMENT_DEVICE_NAT)){
	                	newdevicenode.addNat(val);	                          		               	
	                }else if(key.equalsIgnoreCase(ELEMENT_DEVICE_DESC)){
	                	newdevicenode.addDesc(val);	                          		               	
	                }else if(key.equalsIgnoreCase(ELEMENT_DEVICE_IP)){
	                	newdevicenode.addIp(val);	                          		               	
	                }
        		}        		
        	} // end for child
        	// Only add the device to the list if it has an ID.
        	if(newdevicenode.getID() != null && newdevicenode.getID().length() > 0){
        		// For example, a reply with three profiles where one has no deviceid yields two
        		// nodes.
        		mDeviceNodes.add(newdevicenode);
        	}        	
        } // end for node
    }
}
