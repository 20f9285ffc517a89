/*
 * Base class for user tasks that need a HcConnection. It stores the connection, message object,
 * relay messenger and retry flag alongside what UserTasks receives, and supplies a doInBackground
 * that returns null, which subclasses such as SearchFile override.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.UserContext;

public abstract class UserConnectionTask extends UserTasks {

	public HcConnection hcConnection;
	public boolean retry;
	public boolean isInsert =false;
	public MsgObj msgObj;
	public Messenger relayTo;
	
	
	public UserConnectionTask(UserContext userContext, MsgObj msgObj, Messenger relayTo,
			HcConnection hcConn, boolean retry) {
		super(userContext, msgObj, relayTo);	
		this.hcConnection = hcConn;	
		this.msgObj = msgObj;
		this.relayTo = relayTo;

		this.retry =retry;
	}

	/**
	 * Same as the full constructor with retry set to false.
	 */
	public UserConnectionTask(UserContext userContext, MsgObj msgObj, Messenger relayTo, HcConnection hcConn){
		
		this(userContext, msgObj, relayTo, hcConn, false);
	}

	public HcConnection getHcConnection() {
		return hcConnection;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		return null;
	}

}
