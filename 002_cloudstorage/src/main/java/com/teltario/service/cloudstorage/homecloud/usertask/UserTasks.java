/*
 * Base for background user requests run as AsyncTasks. Each task holds the user's context, the
 * request MsgObj and the requester's Messenger. It reports back by filling in the MsgObj and
 * posting a Message to the user context's remote storage service handler, using the subclass's
 * response type as the message code. Success replies send a copy of the MsgObj, while error
 * replies send the MsgObj itself with result -1. An optional listener is told when the task ends,
 * whether it completes or is cancelled.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Time;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.UserContext;

public abstract class UserTasks extends AsyncTask<Object, Integer, Integer> {

    private static final String TAG = "UserTasks.java";

    /**
     * Set through setOnTaskComplete and may stay null; every callback checks for null before using
     * it.
     */
    public isTaskRunningListener taskRunningListener;

    public interface isTaskRunningListener {
        public void onTaskFinsh(boolean isTaskFinsh);
    }

    protected final UserContext mUserContext;
    protected final MsgObj mMsgObj;
    protected final Messenger mReplyToMessenger;

    private int mResultCode;

    /**
     * Clock time taken once, when the task is constructed.
     */
    public Time buildTime;

    public UserTasks(final UserContext userContext, final MsgObj msgObj, final Messenger relayToMessenger) {
        this.mUserContext = userContext;
        this.mMsgObj = msgObj;
        this.mReplyToMessenger = relayToMessenger;
        this.buildTime = new Time();
        this.buildTime.setToNow();
    }

    public UserContext getUserContext() {
        return this.mUserContext;
    }

    public MsgObj getMsgObj() {
        return this.mMsgObj;
    }

    public Messenger getReplyToMessenger() {
        return this.mReplyToMessenger;
    }

    public int getResultCode() {
        return this.mResultCode;
    }

    protected void setResultCode(int resultCode) {
        this.mResultCode = resultCode;
    }

    /**
     * Used as the what code of every reply message. Because it is package-private, only subclasses
     * in this package can implement it.
     */
    abstract int getResponseType();

    // to identify if this task is a usertunnelconnectiontask.
    public boolean isTunnelConnectionTask() {
        if (this instanceof UserConnectionTask) {
            return true;
        }
        return false;
    }

    public void setOnTaskComplete(isTaskRunningListener taskRunningListener) {
        this.taskRunningListener = taskRunningListener;
    }

    /**
     * AsyncTask runs this on the main thread after a cancelled task ends. The listener is told
     * true, the same value a normal finish gives.
     */
    @Override
    protected void onCancelled() {
        Log.d(TAG, this.getClass().getName() + "onCancelled()");
        if (taskRunningListener != null) {
            taskRunningListener.onTaskFinsh(true);
        }

        super.onCancelled();
    }

    /**
     * The inherited onCancelled(Integer) calls onCancelled() above, so the listener still hears
     * about the cancellation.
     */
    @Override
    protected void onCancelled(Integer result) {
        Log.d(TAG, this.getClass().getName() + "onCancelled() result=" + result);
        super.onCancelled(result);
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d(TAG, this.getClass().getName() + "onPostExecute() result=" + result);
        super.onPostExecute(result);

        if (taskRunningListener != null) {
            // Only a result of exactly 6005 reports false; a null result or any other code reports
            // true.
            if (result != null && result == 6005) {

                taskRunningListener.onTaskFinsh(false);
            } else {
                taskRunningListener.onTaskFinsh(true);
            }
        }
    }

    /**
     * Marks the request failed with result code -1 and errType as its error. It then posts the
     * MsgObj itself, not a copy, with replyTo set to the requester. A missing MsgObj drops the
     * reply and only logs a line.
     */
    protected void sendErrorMessage(int errType) {

        if (null == getMsgObj()) {
            Log.d(TAG, "in sendErrorMessage,msgObj is null!");
            return;
        }

        getMsgObj().setResultCode(-1);
        getMsgObj().setErrMsg(errType);

        Message msg = Message.obtain(null, getResponseType(), getMsgObj());
        msg.replyTo = getReplyToMessenger();

        getUserContext().getmRemoteStorageServiceHandler().sendMessage(msg);
    }

    /**
     * Clears the error to 0 so a reused MsgObj carries no earlier error. The answer is a copy of
     * the MsgObj as it is now, since a task that answers several pages goes on changing it.
     */
    protected void sendCallbackMessage(int resultCode) {

        if (null == getMsgObj()) {
            Log.d(TAG, "in sendCallbackMessage,msgObj is null!");
            return;
        }

        getMsgObj().setResultCode(resultCode);
        getMsgObj().setErrMsg(0);

        Message msg = Message.obtain(null, getResponseType(), getMsgObj().copy());
        msg.replyTo = getReplyToMessenger();

        getUserContext().getmRemoteStorageServiceHandler().sendMessage(msg);
    }

    /**
     * Entry point for reporting a failure code, which goes straight to sendErrorMessage.
     */
    public void onError(int err) {
        sendErrorMessage(err);
    }

}
