package net.yostore.utility;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the SDK's HTTPS utility, written from its caller: a home device serves its own
 * certificate under its LAN address, so the upload connection accepts any certificate and host.
 */
public class HttpsUtil {
    public static TrustManager[] getTrustAllCertsTrustManager() {
        return new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
    }

    public static HostnameVerifier getverifyAlHostnameVerifier() {
        return (host, session) -> true;
    }
}
