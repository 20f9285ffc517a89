package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;

/** Stand-in for the SDK's helper that removes a file. */
public class FileRemoveHelper extends BaseHelper {
    private String id;

    public FileRemoveHelper(String id) {
        this.id = id;
    }

    public FileRemoveHelper(String id, String isGroupAware) {
        this(id);
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/file/remove/");
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("remove", cfg, "id", id);
    }

    @Override
    protected ApiResponse newResponse() {
        return new ApiResponse();
    }
}
