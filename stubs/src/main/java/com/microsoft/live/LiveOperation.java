package com.microsoft.live;

import org.json.JSONObject;

/** Stand-in for the Live SDK's finished request: its path and JSON answer. */
public class LiveOperation {
    private final String method;
    private final String path;
    private JSONObject result;
    private volatile boolean cancelled;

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

    void setResult(JSONObject result) {
        this.result = result;
    }

    /** Stops a running upload; its listener hears nothing more. */
    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
