package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.exception.APIException;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the AsusWebStorage SDK's request helpers (outside code that no registry serves),
 * written from their callers: each helper posts one XML request and reads the XML answer into
 * its response.
 */
public abstract class BaseHelper {

    protected abstract String url(ApiConfig cfg) throws APIException;

    protected abstract String body(ApiConfig cfg);

    protected abstract ApiResponse newResponse();

    public ApiResponse process(ApiConfig cfg) throws APIException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url(cfg)).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body(cfg).getBytes("UTF-8"));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new APIException(conn.getResponseCode(), "HTTP " + conn.getResponseCode());
            }
            Document doc;
            try (InputStream in = conn.getInputStream()) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            ApiResponse rsp = newResponse();
            rsp.read(doc.getDocumentElement());
            return rsp;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            throw new APIException(-1, e.toString());
        }
    }

    /** The service's address with its host replaced by the gateway that serves the user. */
    protected static String gatewayUrl(ApiConfig cfg) throws APIException {
        try {
            URL base = new URL(ApiConfig.serviceUrl());
            return new URL(base.getProtocol(), cfg.ServiceGateway, base.getPort(), "").toString();
        } catch (Exception e) {
            throw new APIException(-1, e.toString());
        }
    }

    /** A path on the user's info relay. */
    protected static String relayUrl(ApiConfig cfg, String path) {
        return ApiConfig.relayScheme() + cfg.infoRelay + path;
    }

    /** The XML request: root holds the token and the given elements (name, value, ...). */
    protected static String request(String root, ApiConfig cfg, Object... elements) {
        StringBuilder xml = new StringBuilder("<").append(root).append("><token>").append(escape(cfg.token))
                .append("</token><userid>").append(escape(cfg.userid)).append("</userid>");
        for (int i = 0; i + 1 < elements.length; i += 2) {
            xml.append('<').append(elements[i]).append('>')
                    .append(elements[i + 1] == null ? "" : escape(String.valueOf(elements[i + 1])))
                    .append("</").append(elements[i]).append('>');
        }
        return xml.append("</").append(root).append('>').toString();
    }

    protected static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
