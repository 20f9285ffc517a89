package com.teltario.service.cloudstorage.dataprovider;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

/**
 * One data provider request: a thread of its own whose DataProviderHandler asks the clouds and the
 * cache, answers, and ends the task.
 */
public class DataProviderTask {
    private final HandlerThread mThread;
    private final DataProviderHandler mHandler;

    public DataProviderTask(Context context, Messenger serviceMessenger) {
        mThread = new HandlerThread("DataProviderTask");
        mThread.start();
        mHandler = new DataProviderHandler(serviceMessenger, context.getContentResolver(), context, this);
    }

    public HandlerThread getHandlerThread() {
        return mThread;
    }

    /** Runs the client's request; the answers of the clouds come back to this task's handler. */
    public void request(Message msg) {
        mHandler.setAppMessenger(msg.replyTo, new Messenger(mHandler));
        Message request = Message.obtain(mHandler, msg.what);
        request.setData(msg.getData());
        request.replyTo = msg.replyTo;
        request.sendToTarget();
    }

    public void destroy() {
        mThread.quitSafely();
    }
}
