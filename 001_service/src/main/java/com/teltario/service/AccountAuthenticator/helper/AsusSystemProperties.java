package com.teltario.service.AccountAuthenticator.helper;

import android.os.SystemProperties;

/**
 * Reads the device's system properties. An unset property reads as "", never null.
 */
public class AsusSystemProperties {

    public static String get(String key) {
        return SystemProperties.get(key, "");
    }
}
