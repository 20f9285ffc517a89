package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import net.yostore.aws.api.ApiConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A request to a home cloud server: the XML body is posted to the URL, and the subclass reads the
 * answer into its result. A request that gets no answer fails with 206, network unavailable.
 */
public abstract class HcAaeRequest<T> {
    private final UserContext mUserContext;
    private final String mUrl;
    private final HttpEntity mEntity;

    protected HcAaeRequest(UserContext userContext, String url, HttpEntity entity) {
        mUserContext = userContext;
        mUrl = url;
        mEntity = entity;
    }

    public UserContext getUserContext() {
        return mUserContext;
    }

    protected abstract T onReceiveResponse(HttpResponse response) throws IOException;

    public T execute() throws HcOperationException {
        HttpPost post = new HttpPost(address(mUrl));
        post.setEntity(mEntity);
        try {
            return onReceiveResponse(new DefaultHttpClient().execute(post));
        } catch (IOException e) {
            throw new HcOperationException(206, e.toString(), e);
        }
    }

    /** The answer's body; an answer that is not 2xx fails with its body as the message. */
    static String answer(HttpResponse response) throws IOException {
        String responseBody = EntityUtils.toString(response.getEntity());
        if (response.getStatusLine().getStatusCode() / 100 != 2) {
            throw new IOException(responseBody);
        }
        return responseBody;
    }

    /**
     * The requests name https://; the setting teltario.aws.scheme (ApiConfig.relayScheme) gives
     * the scheme that the servers are reached with.
     */
    static String address(String url) {
        return url.startsWith("https://") ? ApiConfig.relayScheme() + url.substring(8) : url;
    }

    /** The text with XML's markup characters escaped, for a value in a request's XML body. */
    protected static String escapeXml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
