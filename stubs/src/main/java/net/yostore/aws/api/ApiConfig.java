package net.yostore.aws.api;

/**
 * Stand-in for the AsusWebStorage SDK's session settings (outside code that no registry serves),
 * written from its callers: who signs in, and the servers and token that the sign-in gives.
 * The service's address is the setting yostore.aws.url (a system property).
 */
public class ApiConfig {
    public static String serviceUrl() {
        return System.getProperty("yostore.aws.url", "http://localhost:8440");
    }

    public String userid;
    public String password;
    public String ServiceGateway;
    public String token;
    public String awssearchServer;
    public String searchServer;
    public String infoRelay;
    public String webRelay;
    public String packageDisplay;
    public String capacity;
    public String expireDate;
    public String diskFreeSpace;
    public String accountSyncState;
    public String mySyncFolderId;
    public String parentFolderId;
    public String currentFolderId;
    public String folderName;
    public String parentName;
    public String teamFolderId;
    public String teamAdmin;

    /** How the relays are reached: the setting teltario.aws.scheme, https:// unless set. */
    public static String relayScheme() {
        return System.getProperty("teltario.aws.scheme", "https://");
    }
}
