package net.yostore.aws.api.entity;

/** Stand-in for the AsusWebStorage SDK's device cookie values, written from its callers. */
public class ApiCookies {
    public static String macaddr;
    /** The device's id in the relays' URLs. */
    public static String sid = "0001";
}
