/*
 * Wraps the JSON answer about the signed-in user and reads id and name from it. A missing field
 * reads as the empty string, and a null object is refused at construction.
 */
package com.teltario.service.OneDriveAuthenticator;

import org.json.JSONObject;

/** The signed-in user as the "me" request answers it. */
public class User {
    private final JSONObject mData;

    public User(JSONObject data) {
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        mData = data;
    }

    public String getId() {
        return mData.optString("id");
    }

    public String getName() {
        return mData.optString("name");
    }
}
