package net.yostore.aws.api.entity;

/** Stand-in for the AsusWebStorage SDK's device cookie values, written from its callers. */
public class ApiCookies {
    public static String macaddr;
    /** The device's id in the relays' URLs. */
    public static String sid = "0001";
    public static String c_ClientType = "android";
    public static String v_ClientVersion = "1.0";
    public static String EEE_MANU_Maunfactory = android.os.Build.MANUFACTURER;
    public static String EEE_PROD_ProductModal = android.os.Build.MODEL;
}
