package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;

/** Stand-in for the SDK's helper that renames a file. */
public class FileRenameHelper extends BaseHelper {
    private String id;
    private boolean isShared;
    private boolean isGroupAware;
    private String display;

    public FileRenameHelper(String id, boolean isShared, boolean isGroupAware, String display) {
        this.id = id;
        this.isShared = isShared;
        this.isGroupAware = isGroupAware;
        this.display = display;
    }

    public FileRenameHelper(String id, boolean isShared, boolean isGroupAware, String display, String groupAware) {
        this(id, isShared, isGroupAware, display);
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/file/rename/");
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("rename", cfg, "id", id, "display", display);
    }

    @Override
    protected ApiResponse newResponse() {
        return new ApiResponse();
    }
}
