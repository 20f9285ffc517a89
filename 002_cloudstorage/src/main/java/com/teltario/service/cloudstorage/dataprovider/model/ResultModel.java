/*
 * Maps integer result codes to fixed human-readable message texts. The texts are held as constants
 * in MessageText and are put into a static SparseArray when the class loads.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.util.SparseArray;

public class ResultModel {

    /**
     * Interface fields are implicitly public static final, so these are compile-time string
     * constants that other code can reference directly.
     */
    public interface MessageText{
        String OTHER = "unknown status from cfs";
        String SUCCESS = "success";
        String ERROR = "error";
        String AUTHENTICATION_FAIL = "token authentication fail";
        String USERCANCEL = "login canceled";
        String ACCOUNTNAMEERROR = "account name is not matching";
        String TOKEN_IS_INVALIDATE = "token is invalidate";
        String ASUSACCOUNTHELPER_MSERVICE_NULL = "AsusAccountHelper mService is null";
        String ASUSACCOUNTHELPER_EXCEPTION = "AsusAccountHelper cmd has exception";

        String BAD_REQUEST = "bad request";

        String TUNNEL_CONNECTION_ERROR = "tunnel connection error";

        //some other error
        String IO_EXCEPTION = "io exception";
    }

    /**
     * Look up a message by its code. For example, get(1) yields "success" and get(-1) yields
     * "error", while a code that was never put, such as 3, yields null from get(int).
     */
    public static SparseArray<String> sHashMapResult = new SparseArray<String>();
    static {

        sHashMapResult.put(802, MessageText.OTHER);
        sHashMapResult.put(1, MessageText.SUCCESS);
        sHashMapResult.put(-1, MessageText.ERROR);

        sHashMapResult.put(2, MessageText.AUTHENTICATION_FAIL);
        sHashMapResult.put(803, MessageText.USERCANCEL);
        sHashMapResult.put(801, MessageText.ACCOUNTNAMEERROR);
        sHashMapResult.put(4, MessageText.TOKEN_IS_INVALIDATE);
        sHashMapResult.put(8001, MessageText.ASUSACCOUNTHELPER_MSERVICE_NULL);
        sHashMapResult.put(8002, MessageText.ASUSACCOUNTHELPER_EXCEPTION);

        sHashMapResult.put(5, MessageText.BAD_REQUEST);

        sHashMapResult.put(6005, MessageText.TUNNEL_CONNECTION_ERROR);

        //some other error
        sHashMapResult.put(206, MessageText.IO_EXCEPTION);

    }

}
