package com.teltario.service.cloudstorage.dataprovider.utils;

import com.teltario.service.asuscloud.client.AESEncryptor;

/** MD5 of names, for the cache's file names. */
public class UserMD5Utils {

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String getMD5String(String text) {
        return AESEncryptor.convertToMD5(text);
    }
}
