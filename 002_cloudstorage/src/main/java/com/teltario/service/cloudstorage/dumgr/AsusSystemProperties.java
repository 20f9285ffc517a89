package com.teltario.service.cloudstorage.dumgr;

import android.os.Build;

/** The system's build properties that the managers' logging reads. */
public class AsusSystemProperties {

    /** Whether this is a userdebug build, whose logs may be verbose. */
    public static boolean isUserDebug() {
        return "userdebug".equals(Build.TYPE);
    }
}
