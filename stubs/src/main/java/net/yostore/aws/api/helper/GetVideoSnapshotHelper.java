package net.yostore.aws.api.helper;

import android.graphics.Bitmap;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.exception.APIException;

import java.io.IOException;

/** Stand-in for the SDK's helper that fetches a video's snapshot picture. */
public class GetVideoSnapshotHelper {
    private final long fileId;

    public GetVideoSnapshotHelper(long fileId) {
        this.fileId = fileId;
    }

    public Bitmap process(ApiConfig cfg) throws APIException, IOException {
        return PictureRequest.get(cfg, "/video/snapshot/?fileid=" + fileId);
    }
}
