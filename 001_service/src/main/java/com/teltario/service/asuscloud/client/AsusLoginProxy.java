/*
 * Host contract for switching between three login pages and passing credentials to a page for
 * automatic sign-in.
 */
package com.teltario.service.asuscloud.client;

public interface AsusLoginProxy {
    public static int ID_STARTUP = 0;
    public static int ID_REGISTER = 1;
    public static int ID_SIGNIN = 2;

    void turnToPage(int pageId);

    void setUserInfo(String name, String passwd);

    String getUserName();

    String getPassword();
}
