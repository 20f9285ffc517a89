package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.FolderCreateResponse;

/** Stand-in for the SDK's helper that makes a folder. */
public class FolderCreateHelper extends BaseHelper {
    private String parent;
    private String display;
    private String attribute;

    public FolderCreateHelper(String parent, String display, String attribute) {
        this.parent = parent;
        this.display = display;
        this.attribute = attribute;
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/folder/create/");
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("create", cfg, "parent", parent, "display", display, "attribute", attribute);
    }

    @Override
    protected ApiResponse newResponse() {
        return new FolderCreateResponse();
    }
}
