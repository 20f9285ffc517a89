/*
 * Base class for cloud operations run as AsyncTasks. It carries the request message, the Messenger
 * to reply to, a duplicate flag used by CloudHandler's thumbnail queue, and a completion listener.
 * After the task body returns, onPostExecute reduces the result to a code for the listener: -1 for
 * a UserRecoverableAuthIOException, 1 for Boolean true, and 0 for anything else.
 */
package com.teltario.service.cloudstorage;

import android.os.AsyncTask;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public abstract class CloudTask extends AsyncTask<Object, Integer, Object> {
    protected final MsgObj mMsgObj;
    protected final Messenger mReplyToMessenger;
    private boolean mIsDuplicateTask = false;
    /**
     * CloudHandler sets this just before executing the task; it stays null for a task run any
     * other way.
     */
    public isTaskRunningListener taskRunningListener;

    public CloudTask(MsgObj responseMsgObj, Messenger replyToMessenger) {
        this.mMsgObj = responseMsgObj;
        this.mReplyToMessenger = replyToMessenger;
    }

    public MsgObj getMsgObj() {
        return mMsgObj;
    }

    public Messenger getReplyToMessenger() {
        return mReplyToMessenger;
    }

    public boolean getIsDuplicateTask() {
        return mIsDuplicateTask;
    }

    public void setIsDuplicateTask(boolean isDuplicateTask) {
        mIsDuplicateTask = isDuplicateTask;
    }

    public void setOnTaskComplete(isTaskRunningListener listener) {
        taskRunningListener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // With no listener, completion is silent. A null result falls through to the last branch
        // and reports 0, just as Boolean false does.
        if(taskRunningListener != null) {
            if(result != null && result instanceof UserRecoverableAuthIOException) {
                taskRunningListener.onTaskFinsh(-1);
            } else if (result != null && result instanceof Boolean ) {
                boolean result_b = ((Boolean)result).booleanValue();
                if( result_b == true ) {
                    taskRunningListener.onTaskFinsh(1);
                } else {
                    taskRunningListener.onTaskFinsh(0);
                }
            } else {
                taskRunningListener.onTaskFinsh(0);
            }
        }
    }

    public interface isTaskRunningListener {
        void onTaskFinsh(int type);
    }
}
