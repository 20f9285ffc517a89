package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/** The device's search request: one page of the files below a folder that match the search's clauses, from offset on. */
public class getAwsSearchFile extends HcAwsRequest<HttpResponse> {

    public getAwsSearchFile(UserContext userContext, String searchServer, String token, String userId, String shareId,
            String offset, String folderId) {
        super(userContext, "https://" + searchServer + "/find/sqlquery/", new StringEntity("<sqlquery><token>" + token + "</token><userid>" + userId + "</userid><ancestorid>" + folderId
                + "</ancestorid>" + clauses(shareId) + "<kind>2</kind><offset>" + offset + "</offset><pagesize>" + PAGE_SIZE + "</pagesize></sqlquery>", StandardCharsets.UTF_8));
    }

    /** The search's keyword and extensions (a JSON object, as the WebStorage search takes them) as query elements. */
    private static String clauses(String search) {
        StringBuilder xml = new StringBuilder();
        try {
            JSONObject query = new JSONObject(search);
            if (query.has("keyword")) {
                xml.append("<keyword>").append(TextUtils.htmlEncode(query.getString("keyword"))).append("</keyword>");
            }
            if (query.has("ext")) {
                xml.append("<extensions>").append(TextUtils.htmlEncode(query.getString("ext"))).append("</extensions>");
            }
        } catch (JSONException e) {
            Log.d("getAwsSearchFile", "no search clauses in " + search);
        }
        return xml.toString();
    }

    /** The page size that SearchFile steps its offset by. */
    private static final int PAGE_SIZE = 200;

    /** The answer as it came; the task reads its XML. */
    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) {
        return response;
    }
}
