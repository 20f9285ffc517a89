package net.yostore.aws.api.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.exception.APIException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for the SDK's picture download: a picture from the info relay, with the user's token. */
final class PictureRequest {
    private PictureRequest() {
    }

    static Bitmap get(ApiConfig cfg, String path) throws APIException, IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(BaseHelper.relayUrl(cfg, path)).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + cfg.token);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new APIException(conn.getResponseCode(), "HTTP " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
