package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.FinishBinaryUploadResponse;
import net.yostore.aws.api.exception.APIException;

/** Stand-in for the SDK's helper that closes a resumable upload; the answer names the new file. */
public class FinishBinaryUploadHelper extends BaseHelper {
    private String transactionId;

    public FinishBinaryUploadHelper(String token, String transactionId, String latestChecksum, String isGroupAware) {
        this.transactionId = transactionId;
    }

    @Override
    public FinishBinaryUploadResponse process(ApiConfig cfg) throws APIException {
        return (FinishBinaryUploadResponse) super.process(cfg);
    }

    @Override
    protected String url(ApiConfig cfg) {
        return ApiConfig.relayScheme() + cfg.webRelay + "/webrelay/finishbinaryupload/";
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("finishbinaryupload", cfg, "transactionid", transactionId);
    }

    @Override
    protected ApiResponse newResponse() {
        return new FinishBinaryUploadResponse();
    }
}
