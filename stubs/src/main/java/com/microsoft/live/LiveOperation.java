package com.microsoft.live;

import org.json.JSONObject;

/** Stand-in for the Live SDK's finished request: its path and JSON answer. */
public class LiveOperation {
    private final String method;
    private final String path;
    private final JSONObject result;

    public LiveOperation(String method, String path, JSONObject result) {
        this.method = method;
        this.path = path;
        this.result = result;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getResult() {
        return result;
    }
}
