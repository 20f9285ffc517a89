/*
 * Shared constants: a debug flag read once from a system-properties build check, API names used as
 * event keys for SendLogHelper logs, and numeric loginfinish codes, such as the wake-up code that
 * HcConnection sends after a failed wake-up. isEnable always returns true.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.dumgr.AsusSystemProperties;

public class HcConstants {
    public static final boolean DBG = AsusSystemProperties.isUserDebug();

    public static final String API_LISTATTACHABLEAREA = "listattachablearea";
    public static final String API_LISTPROFILE = "listprofile";
    public static final String API_WAKEUPDEVICE = "wakeupdevice";
    public static final String API_NATINIT = "natinit";
    public static final String API_MAKECALL = "makecall";
    public static final String API_OBTAINTOKEN = "obtaintoken";
    public static final String API_LOGINFINISH ="loginfinish";

    public static final int LOGIN_FINISH_SUCCESS = 0;
    public static final int LOGIN_FINISH_LISTATTACHABLEAREA = 2;
    public static final int LOGIN_FINISH_LISTPROFILE = 5;
    public static final int LOGIN_FINISH_WAKEUPDEVICE = 6;
    public static final int LOGIN_FINISH_NATINIT = 7;
    public static final int LOGIN_FINISH_MAKECALL = 8;
    public static final int LOGIN_FINISH_OBTAINTOKEN = 9;

    public static final boolean isEnable() {
        return true;
    }
}
