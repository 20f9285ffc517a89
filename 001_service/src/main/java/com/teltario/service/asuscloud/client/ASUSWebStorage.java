package com.teltario.service.asuscloud.client;

import net.yostore.aws.api.ApiConfig;

/**
 * The WebStorage session that the Asus login fills in, and the program key that Provision's
 * payload is encrypted with (its first 24 characters are the 3DES key).
 */
public class ASUSWebStorage {
    public static ApiConfig apiCfg = new ApiConfig();
    public static String progKey = "YOUR_PROGRAM_KEY_0123456789ABCDEF";
}
