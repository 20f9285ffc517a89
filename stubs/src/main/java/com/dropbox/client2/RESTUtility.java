/*
 * Nothing goes over the network, and socketTimeoutOverrideMs is ignored. Only a PUT to
 * /1/chunked_upload and a GET under /1/files/ are answered, from the account folder. Any other
 * call fails with a 404, where the real helper would send it to the server.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the old Dropbox SDK's REST helpers: the date form of its metadata, and the content
 * server's two calls (chunked upload, file download from an offset), answered here from the local
 * folder of the session's account (see DropboxAPI) instead of over the network.
 */
public class RESTUtility {
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** The date of a metadata field, or null when it is not one. */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** https://host/apiVersion/target?params, params as name, value pairs; pairs without a value are left out. */
    public static String buildURL(String host, int apiVersion, String target, String[] params) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; params != null && i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=').append(params[i + 1]);
            }
        }
        try {
            return new URI("https", host, "/" + apiVersion + target, query.length() == 0 ? null : query.toString(), null)
                    .toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static HttpResponse execute(Session session, HttpUriRequest request) throws DropboxException {
        return execute(session, request, -1);
    }

    /** Answers a content server request; an aborted request fails as a broken transfer. */
    public static HttpResponse execute(Session session, HttpUriRequest request, int socketTimeoutOverrideMs)
            throws DropboxException {
        if (request.isAborted()) {
            throw new DropboxIOException("request aborted");
        }
        DropboxAPI<Session> api = new DropboxAPI<Session>(session);
        String path = request.getURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String raw = request.getURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        try {
            if (path.equals("/1/chunked_upload") && request.getMethod().equals("PUT")) {
                byte[] data = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
                Map<String, Object> answer = api.appendChunk(query.get("upload_id"), query.get("offset"), data);
                BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
                response.setEntity(new StringEntity(new JSONObject(answer).toString(), "UTF-8"));
                return response;
            }
            if (path.startsWith("/1/files/") && request.getMethod().equals("GET")) {
                String rest = path.substring("/1/files/".length());
                File file = api.existingFile(rest.substring(rest.indexOf('/')));
                long from = 0;
                Header range = request.getFirstHeader("Range");
                if (range != null && range.getValue().startsWith("bytes=")) {
                    String start = range.getValue().substring(6);
                    from = Long.parseLong(start.substring(0, start.indexOf('-')));
                }
                InputStream in = new FileInputStream(file);
                in.skip(from);
                BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, from > 0 ? 206 : 200, "OK");
                BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(in);
                entity.setContentLength(Math.max(0, file.length() - from));
                response.setEntity(entity);
                return response;
            }
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        }
        throw new DropboxServerException(404, "no such call: " + path);
    }

    /** The JSON object of an answer's body, as a map. */
    public static Object parseAsJSON(HttpResponse response) throws DropboxException {
        try {
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            Map<String, Object> fields = new HashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                fields.put(key, json.get(key));
            }
            return fields;
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        } catch (JSONException e) {
            throw new DropboxServerException(response.getStatusLine().getStatusCode(), e.toString());
        }
    }
}
