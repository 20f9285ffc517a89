/*
 * Converts objects to and from JSON through one shared Gson instance. Any exception is logged and
 * becomes a null return, so null can mean failure as well as a null result.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class UserGsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * Gson is thread-safe, so one static instance serves all callers.
     */
    private static Gson mGson = new Gson();

    public static String toJson(Object src) {
        try {
            return mGson.toJson(src);
        } catch (Exception e) {
            Log.e(TAG, "toJson ex: " + e.getMessage());
        }
        return null;
    }

    public static String toJson(Object src, Type type) {
        try {
            return mGson.toJson(src, type);
        } catch (Exception e) {
            Log.e(TAG, "toJson ex: " + e.getMessage());
        }
        return null;
    }

    public static Object fromJson(String json, Class<?> t) {
        try {
            return mGson.fromJson(json, t);
        } catch (Exception e) {
            Log.e(TAG, "fromJson ex: " + e.getMessage());
        }
        return null;
    }

    /**
     * Use this overload for generic targets such as a TypeToken list type, which the Class
     * overload loses to erasure; callers must cast the result.
     */
    public static Object fromJson(String json, Type t) {
        try {
            return mGson.fromJson(json, t);
        } catch (Exception e) {
            Log.e(TAG, "fromJson ex: " + e.getMessage());
        }
        return null;
    }

   
}
