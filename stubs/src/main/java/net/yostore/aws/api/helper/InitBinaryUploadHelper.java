package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.InitBinaryUploadResponse;
import net.yostore.aws.api.exception.APIException;

/**
 * Stand-in for the SDK's helper that opens a resumable upload: it names the file, its folder,
 * size and checksum, and the answer gives a transaction id and the offset already received, or
 * the id of a file with the same name and content.
 */
public class InitBinaryUploadHelper extends BaseHelper {
    private long parent;
    private String name;
    private String attribute;
    private long size;
    private String checksum;
    private String transactionId;

    public InitBinaryUploadHelper(String token, long parent, String name, String attribute, long size,
            String checksum, String previous, String isGroupAware) {
        this.parent = parent;
        this.name = name;
        this.attribute = attribute;
        this.size = size;
        this.checksum = checksum;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public InitBinaryUploadResponse process(ApiConfig cfg) throws APIException {
        return (InitBinaryUploadResponse) super.process(cfg);
    }

    @Override
    protected String url(ApiConfig cfg) {
        return ApiConfig.relayScheme() + cfg.webRelay + "/webrelay/initbinaryupload/";
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("initbinaryupload", cfg, "parent", parent, "name", name, "attribute", attribute,
                "size", size, "checksum", checksum, "transactionid", transactionId);
    }

    @Override
    protected ApiResponse newResponse() {
        return new InitBinaryUploadResponse();
    }
}
