/*
 * Wraps android.util.Log with two methods per level. The two-argument form passes PRIVATE as true,
 * and the three-argument form writes only when both PRIVATE and DEBUG are true.
 */
package com.teltario.service.cloudstorage;

import android.util.Log;

public class MyLog {

    public static final boolean PRIVATE_DEBUG = true;
    /**
     * Assigned once in the static block when the class loads; it gates every write together with
     * PRIVATE.
     */
    public static final boolean DEBUG;
    static {
        boolean eng = System.getProperty("ro.debuggable", "0").equals("1");
        DEBUG = true;
    }

    public static void v(String TAG, String string) {
        v(TAG, string, true);
    }

    /**
     * Passing false suppresses the message even while DEBUG is true.
     */
    public static void v(String TAG, String string, boolean PRIVATE) {
        if (PRIVATE && DEBUG) {
            Log.v(TAG, string);
        }
    }

    public static void d(String TAG, String string) {
        d(TAG, string, true);
    }

    public static void d(String TAG, String string, boolean PRIVATE) {
        if (PRIVATE && DEBUG) {
            Log.v(TAG, string);
        }
    }

    public static void i(String TAG, String string) {
        i(TAG, string, true);
    }

    public static void i(String TAG, String string, boolean PRIVATE) {
        if (PRIVATE && DEBUG) {
            Log.v(TAG, string);
        }
    }

    public static void w(String TAG, String string) {
        w(TAG, string, true);
    }

    public static void w(String TAG, String string, boolean PRIVATE) {
        if (PRIVATE && DEBUG) {
            Log.v(TAG, string);
        }
    }

    public static void e(String TAG, String string) {
        e(TAG, string, true);
    }

    public static void e(String TAG, String string, boolean PRIVATE) {
        if (PRIVATE && DEBUG) {
            Log.v(TAG, string);
        }
    }

}
