/*
 * Supplies the user's home devices and caches them under mCachLocker. refreshLocal first lists
 * attachable areas, then groups them by device manager host. For each distinct area GUID per host
 * it queries ListProfile, and pairs each area with the first device node that
 * HcDevice.createInstance accepts. getHcDeviceList serves the cache for up to three minutes after
 * the last fetch and refreshes after that. refreshDeviceState re-queries one device and copies its
 * status into matching cached entries. Once exit sets mIsExited, an in-progress refresh aborts
 * with code 208 at its next check.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.AttachableArea;
import com.teltario.service.cloudstorage.homecloud.request.DeviceNode;
import com.teltario.service.cloudstorage.homecloud.request.ListAttableArea;
import com.teltario.service.cloudstorage.homecloud.request.ListAttableAreaResult;
import com.teltario.service.cloudstorage.homecloud.request.ListProfile;
import com.teltario.service.cloudstorage.homecloud.request.ListProfileResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserDeviceMananger implements IDeviceManager 
{	
	private static final String TAG = "UserDeviceMananger";
	private static final boolean DBG = HcConstants.DBG;
	/**
	 * Cache lifetime in getHcDeviceList: 180000 ms, that is three minutes.
	 */
	private static final long REFRESH_TIME = 180000;
	private UserContext mUserContext;
	private final ArrayList<HcDevice> mCachedDeviceList;
	/**
	 * Guards mCachedDeviceList and mCachedTime; it is separate from the method lock on
	 * refreshLocal, so cache readers are not blocked during its network calls.
	 */
	private Object mCachLocker;
	/**
	 * Long.MIN_VALUE means the cache has never been filled; containCache tests for it.
	 */
	private volatile Long mCachedTime;
	private volatile boolean mIsExited;
	/**
	 * Set just before each refresh starts; with 60,000 ms passed the cache is served, with 200,000
	 * ms a refresh runs.
	 */
	private volatile long mLastGetDeviceListTime;

	public UserDeviceMananger(UserContext context)
	{
		mUserContext = context;
		mCachedDeviceList = new ArrayList<HcDevice>();
		mCachLocker = new Object(); 
		mCachedTime = Long.MIN_VALUE;
		mIsExited = false;
	}

	
	@Override
	public HcDevice[] getCachedDevices() 
	{
		HcDevice[] devices;
		
		synchronized (mCachLocker) {
			// Returns a snapshot array, so later cache changes do not affect the caller's copy.
			devices = new HcDevice[mCachedDeviceList.size()];
			mCachedDeviceList.toArray(devices);
		}
		
		return devices;
	}

	@Override
	public void getHcDeviceList(ArrayList<HcDevice> outList) throws HcOperationException 
	{
		Log.d(TAG, "getHcDeviceList");
		
		if(outList == null)
			throw new HcOperationException(6007, "outList is null");
		
		// An empty cache always triggers a refresh, whatever the elapsed time.
		if(mCachedDeviceList == null || mCachedDeviceList.size() == 0) {
			Log.d(TAG, "getHcDeviceList mCachedDeviceList == null || mCachedDeviceList.size() == 0");
			mLastGetDeviceListTime = System.currentTimeMillis();
			refresh(outList);
		} else {
			
			long refreshTime = System.currentTimeMillis() - mLastGetDeviceListTime;
			Log.d(TAG, "ganxin refreshTime:" + refreshTime);
			if ( refreshTime > REFRESH_TIME ) {
				mLastGetDeviceListTime = System.currentTimeMillis();
				refresh(outList);
			} else {
				synchronized (mCachLocker) {
					outList.clear();
					outList.addAll(mCachedDeviceList);
				}
			}
		}
	}
	
	@Override
	public void refresh(ArrayList<HcDevice> outList) throws HcOperationException, NullPointerException 
	{
		if(outList == null)
			throw new HcOperationException(6007, "outList is null");
		
		refreshLocal(outList);
	}
	
	@Override
	public void exit()
	{
		// Set before clearing so a refresh running on another thread stops at its next mIsExited
		// check.
		mIsExited = true;
		
		synchronized (mCachLocker) {
			mCachedDeviceList.clear();
		}
	}
	
	/**
	 * Synchronized on the instance so two refreshes cannot interleave their network calls and
	 * cache rebuilds.
	 */
	private synchronized void refreshLocal(ArrayList<HcDevice> outList) throws HcOperationException 
	{
		outList.clear();
		
		if(DBG) Log.d(TAG, "---- refreshLocal start -----");
		
		String userId = mUserContext.getUserId();
		String passwd = mUserContext.getPassword();
		// Throws only when both credentials are null; one missing value still lets the request go
		// ahead.
		if(userId == null && passwd == null)
			throw new HcOperationException(2, "userId == null && passwd == null");
		
		long startListAttableArea = System.currentTimeMillis();
		ListAttableAreaResult listAttableAreaResult = new ListAttableArea(mUserContext).execute();
		long usedForListAttableArea = (System.currentTimeMillis() - startListAttableArea);
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		String date = sDateFormat.format(new Date());
		if(!listAttableAreaResult.isResultSuccess()) {
			SendLogHelper.getSendLogHelperInstance().sendLog("listattachablearea", "", listAttableAreaResult.getResultCode(), "", date, usedForListAttableArea, "", "");
			SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", "", 2, "", date, usedForListAttableArea, "", "");
			// Area result code 2 maps to the authentication error 2; any other failure becomes
			// 999.
			if(listAttableAreaResult.getResultCode() == 2) 
				throw new HcOperationException(2, "AUTHENTICATION_FAIL in ListAttableArea");
			else
				throw new HcOperationException(999, "GENERAL_ERR in ListAttableArea");
		} else {
			SendLogHelper.getSendLogHelperInstance().sendLog("listattachablearea", "", listAttableAreaResult.getResultCode(), "", date, usedForListAttableArea, "", "");

		}

		if(mIsExited)
			throw new HcOperationException(208, "mIsExited is true");
		
		AttachableArea[] attachableAreas = listAttableAreaResult.getAttachableAreas();
		// Example: areas (h1,g1), (h1,g1), (h2,g2) become {h1:[both], h2:[one]}, and ListProfile
		// then runs once for (h1,g1) and once for (h2,g2).
		HashMap<String, ArrayList<AttachableArea>> areas = new HashMap<String, ArrayList<AttachableArea>>();
		
		// group the attachable areas by their device manager host
		for(AttachableArea area : attachableAreas)
		{
			String key = area.getDeviceManagerHost();
			if(areas.containsKey(key)) {
				ArrayList<AttachableArea> AreaPerHost = areas.get(key);
				AreaPerHost.add(area);
			} else {
				ArrayList<AttachableArea> AreaPerHost  = new ArrayList<AttachableArea>();
				AreaPerHost.add(area);
				areas.put(key, AreaPerHost);
			}
		}
		
		HashMap<String, ArrayList<DeviceNode>> profiles = new HashMap<String, ArrayList<DeviceNode>>();
		
		long startListProfile = System.currentTimeMillis();
		for(Map.Entry<String, ArrayList<AttachableArea>> entry : areas.entrySet()) {
			
			String key = entry.getKey();
			ArrayList<AttachableArea> AreasPerHost  = entry.getValue();
			// Duplicate GUIDs within a host are dropped so each profile is queried once.
			ArrayList<String> deviceIds = new ArrayList<String>();
			for(AttachableArea area : AreasPerHost) {
				String areaGuid = area.getAreaGuid();
				if(!deviceIds.contains(areaGuid)) {
					deviceIds.add(areaGuid);
				}
			}
			
			for(String areaGuid : deviceIds) {
			
				ListProfile prof = new ListProfile(mUserContext, key, "", areaGuid);
				ListProfileResult listProfileResult = prof.execute();
				
				if(!listProfileResult.isResultSuccess()) {
					long usedForListProfile = (System.currentTimeMillis() - startListProfile);
					String date1 = sDateFormat.format(new Date());
					SendLogHelper.getSendLogHelperInstance().sendLog("listprofile", "", listProfileResult.getResultCode(), "", date1, usedForListProfile, "", "");
					SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", "", 5, "", date1, usedForListProfile, "", "");
					// Unlike the area request, a profile result code of 1 signals the
					// authentication error.
					if(listProfileResult.getResultCode() == 1)
						throw new HcOperationException(2, "AUTHENTICATION_FAIL in ListProfile");
					else
						throw new HcOperationException(999, "GENERAL_ERR in ListProfile");
				}
			
				if(mIsExited)
					throw new HcOperationException(208, "mIsExited is true");
				
				DeviceNode[] profilesArray = listProfileResult.getDeviceNodes();
				// Node arrays for several GUIDs on the same host are merged into one list per
				// host.
				if(profiles.containsKey(key)) {
					ArrayList<DeviceNode> ProfilesPerHost  = profiles.get(key);
					for(int i = 0 ;i < profilesArray.length; i++){
						ProfilesPerHost.add(profilesArray[i]);
					}	
				} else {
					ArrayList<DeviceNode> ProfilesPerHost  = new ArrayList<DeviceNode>();
					for(int i = 0 ;i < profilesArray.length; i++){
						ProfilesPerHost.add(profilesArray[i]);
					}
					
					profiles.put(key, ProfilesPerHost);
				}
			}
		}	
		
		long modifiedTime = System.currentTimeMillis();
		
		// The cache is rebuilt under the lock only after every request has succeeded; any
		// exception above leaves the old cache and mCachedTime in place.
		synchronized (mCachLocker) {
			mCachedDeviceList.clear();
			
			for(Map.Entry<String, ArrayList<AttachableArea>> entry : areas.entrySet())
			{
				String key = entry.getKey();
				
				ArrayList<AttachableArea> AreaPerHost = entry.getValue();
				ArrayList<DeviceNode> profilesPerHost = profiles.get(key);
				if(DBG) Log.d(TAG, "");
				if(DBG) Log.d(TAG, "  attachableAreas size= " + AreaPerHost.size());
				// profiles has a list for every host key here, because every host has at least one
				// GUID and every failed query has already thrown.
				if(DBG) Log.d(TAG, "  profiles        size= " + profilesPerHost.size());
				
				for(AttachableArea area : AreaPerHost){
					if(DBG) Log.d(TAG, " area guid =" + area.getAreaGuid());
					for(DeviceNode device : profilesPerHost){
						// Each area yields at most one device: the first node that createInstance
						// accepts is added to both lists, and the break stops the search.
						HcDevice newHcDevice = HcDevice.createInstance(area, device, modifiedTime);
						if(newHcDevice != null) {
							if(DBG) Log.d(TAG, " deviceId =" + device.getID());
							long usedForListProfile = (System.currentTimeMillis() - startListProfile);
							String date2 = sDateFormat.format(new Date());
							SendLogHelper.getSendLogHelperInstance().sendLog("listprofile", device.getID(), 0, "", date2, usedForListProfile, "", "");
							outList.add(newHcDevice);
							mCachedDeviceList.add(newHcDevice);
							break;
						}
					}
				}
			}
			
			// Stamped even when no devices were found, so containCache turns true after a
			// successful but empty refresh.
			mCachedTime = modifiedTime;
		}
		if(DBG) Log.d(TAG, "---- refreshLocal end -----");
	}

	@Override
	public boolean containCache() 
	{
		return getCacheTime() != Long.MIN_VALUE;
	}

	@Override
	public long getCacheTime() 
	{
		synchronized (mCachLocker) {
			return mCachedTime;
		}
	}
	
	@Override 
	public HcDevice getHcDevice(String deviceId, boolean useCache) throws HcOperationException
	{
		HcDevice selectedDevice = null;
		ArrayList<HcDevice> outList;
		
		// Without a cache, or with useCache false, a full refresh over the network runs instead.
		if(containCache() && useCache) {
			HcDevice[] devices = getCachedDevices();
			outList = new ArrayList<HcDevice>(devices.length);
			for(int i=0; i<devices.length; i++)
				outList.add(devices[i]);
		}
		else {
			outList = new ArrayList<HcDevice>();
			refresh(outList);
		}
		
		for(HcDevice hcDevice : outList) {
			if(hcDevice.getID().equals(deviceId)) {
				selectedDevice = hcDevice;
				break;
			}
		}
		// null when no device has the given id.
		return selectedDevice;
	}

	@Override
	public void refreshDeviceState(HcDevice device) throws HcOperationException 
	{		
		if(DBG) Log.d(TAG, "---- refreshDeviceState start -----");
		
		String userId = mUserContext.getUserId();
		String passwd = mUserContext.getPassword();
		if(userId == null && passwd == null)
			throw new HcOperationException(2, "userId == null && passwd == null");
		
		long startListProfile = System.currentTimeMillis();
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		String date = sDateFormat.format(new Date());
		// Queries only the device's own manager host, using its id as the area GUID.
		ListProfile prof = new ListProfile(mUserContext, device.getDeviceManagerHost(), "", device.getID());
		ListProfileResult listProfileResult = prof.execute();
		long usedForListProfile = (System.currentTimeMillis() - startListProfile);
		
		if(!listProfileResult.isResultSuccess()) {
			SendLogHelper.getSendLogHelperInstance().sendLog("listprofile", "", listProfileResult.getResultCode(), "", date, usedForListProfile, "", "");
			SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", "", 5, "", date, usedForListProfile, "", "");
			if(listProfileResult.getResultCode() == 1)
				throw new HcOperationException(2, "AUTHENTICATION_FAIL in ListProfile");
			else
				throw new HcOperationException(999, "GENERAL_ERR in ListProfile");
		}
	
		if(mIsExited)
			throw new HcOperationException(208, "mIsExited is true");
		
		DeviceNode[] profilesArray = listProfileResult.getDeviceNodes();
		// Stays -1 when the device is missing from the result, and that -1 is then written into
		// matching cached entries.
		int status = -1;
		
		for(DeviceNode devnode : profilesArray) {
			
			if(devnode.getID().equals(device.getID())) {
				if(DBG) Log.d(TAG, "device:" + device.getID() + " new state=" + status);
				SendLogHelper.getSendLogHelperInstance().sendLog("listprofile", device.getID(), listProfileResult.getResultCode(), "", date, usedForListProfile, "", "");
				status = devnode.getStatus();
				device.setStatus(status);
				break;
			}
		}
		
		long modifiedTime = System.currentTimeMillis();
		
		// refresh cache 
		synchronized (mCachLocker) {
			// Every cached entry with the same id is updated, not just the first one.
			for(HcDevice dev : mCachedDeviceList) {
				if(dev.getID().equals(device.getID())) {
					if(DBG) Log.d(TAG, "refresh cache, device:" + device.getID() + " new state=" + status);
					dev.setStatus(status);
				}
			}
			
			// The cache time is refreshed even though only one device's status changed.
			mCachedTime = modifiedTime;
		}
		
		if(DBG) Log.d(TAG, "---- refreshDeviceState end -----");
	}
}
