package net.yostore.aws.api.helper;

import android.graphics.Bitmap;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.exception.APIException;

import java.io.IOException;

/** Stand-in for the SDK's helper that fetches a photo resized to a size format (0 largest .. 4). */
public class GetResizedPhotoHelper {
    private final long fileId;
    private final int sizeFormat;

    public GetResizedPhotoHelper(long fileId, int sizeFormat) {
        this.fileId = fileId;
        this.sizeFormat = sizeFormat;
    }

    public Bitmap process(ApiConfig cfg) throws APIException, IOException {
        return PictureRequest.get(cfg, "/photo/resize/?fileid=" + fileId + "&size=" + sizeFormat);
    }
}
