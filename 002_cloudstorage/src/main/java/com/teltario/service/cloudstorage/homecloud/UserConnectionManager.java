/*
 * Keeps one HcConnection per remote device id in a list, creating it on first lookup and
 * cancelling it when it is closed or when the manager exits.
 */
package com.teltario.service.cloudstorage.homecloud;

import java.util.ArrayList;

public class UserConnectionManager implements IConnectionManager
{
	private UserContext mUserContext;
	private ArrayList<HcConnection> mConnections;

	public UserConnectionManager(UserContext userContext)
	{
		mUserContext = userContext;
		mConnections = new ArrayList<HcConnection>();
	}

	@Override
	public HcConnection getHcConnection(String remoteDeviceId)
	{
		// Null or empty ids are rejected with null rather than creating a connection.
		if(remoteDeviceId == null || remoteDeviceId.length() == 0)
			return null;
		
		HcConnection connection = null;
		
		// Linear search by remote device id; at most one entry per id exists because new ones are
		// added only when none matches.
		for(HcConnection item : mConnections) {
			if (item.getRemoteDeviceId().equals(remoteDeviceId)) {
				connection = item;
				break;
			}
		}
		
		if(connection == null) {
			connection = new HcConnection(mUserContext, remoteDeviceId);
			mConnections.add(connection);
		}
		
		return connection;
	}

	@Override
	public void exit() 
	{
		for (HcConnection item : mConnections) {
			item.cancel();
		}
		
		// Cleared after every connection has been cancelled, so getConnectionCount then returns 0.
		mConnections.clear();
	}
	
	@Override
	public void closeConnection(String remoteDeviceId) 
	{
		if(remoteDeviceId == null || remoteDeviceId.length() == 0)
			return;
		
		HcConnection connection = null;
		
		for(HcConnection item : mConnections) {
			if (item.getRemoteDeviceId().equals(remoteDeviceId)) {
				connection = item;
				break;
			}
		}
		
		if(connection != null) {
			connection.cancel();
			mConnections.remove(connection);
		}
	}

	@Override
	public int getConnectionCount() 
	{
		return mConnections.size();
	}
}
