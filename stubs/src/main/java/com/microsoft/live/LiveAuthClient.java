package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Plain stand-in for the Live SDK's sign-in (a sign-in service, not rebuilt): login asks the
 * authorize page at the setting live.oauth.url with the login and password that the settings
 * live.login and live.password give (what a user would type on that page); the page answers with
 * a redirect that carries the token, or an error. Only a failure to reach the page carries the
 * redirect address as its error page.
 */
public class LiveAuthClient {
    static final String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";

    private final String clientId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LiveConnectSession session = new LiveConnectSession();

    public LiveAuthClient(Context context, String clientId) {
        this.clientId = clientId;
    }

    /** The session that login fills, or that a caller fills from stored tokens. */
    public LiveConnectSession getSession() {
        return session;
    }

    public static String oauthUrl() {
        return System.getProperty("live.oauth.url", "https://login.live.com");
    }

    public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
        StringBuilder scope = new StringBuilder();
        for (String s : scopes) {
            scope.append(scope.length() > 0 ? " " : "").append(s);
        }
        final String url;
        try {
            url = oauthUrl() + "/oauth20_authorize.srf?response_type=token&client_id="
                    + URLEncoder.encode(clientId, "UTF-8") + "&redirect_uri="
                    + URLEncoder.encode(REDIRECT_URI, "UTF-8") + "&scope="
                    + URLEncoder.encode(scope.toString(), "UTF-8") + "&login="
                    + URLEncoder.encode(System.getProperty("live.login", ""), "UTF-8") + "&password="
                    + URLEncoder.encode(System.getProperty("live.password", ""), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(false);
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (location == null) {
                        throw new LiveAuthException("server_error", "no answer", null);
                    }
                    Uri answer = Uri.parse(location.replace('#', '?'));
                    String error = answer.getQueryParameter("error");
                    if (error != null) {
                        // a refusal carries the page that the server names, if any
                        throw new LiveAuthException(error, answer.getQueryParameter("error_description"),
                                answer.getQueryParameter("error_uri"));
                    }
                    long expires = Long.parseLong(answer.getQueryParameter("expires_in"));
                    session.setAccessToken(answer.getQueryParameter("access_token"));
                    session.setRefreshToken(answer.getQueryParameter("refresh_token"));
                    session.setExpiresIn(new Date(System.currentTimeMillis() + expires * 1000));
                    session.setUserId(answer.getQueryParameter("user_id"));
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
                        }
                    });
                } catch (final Exception e) {
                    final LiveAuthException error = e instanceof LiveAuthException
                            ? (LiveAuthException) e : new LiveAuthException("request_failed", e.toString(), REDIRECT_URI);
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onAuthError(error, null);
                        }
                    });
                }
            }
        }.start();
    }

    public void logout(final LiveAuthListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
            }
        });
    }
}
