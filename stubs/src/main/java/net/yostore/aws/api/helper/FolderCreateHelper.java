package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.FolderCreateResponse;
import net.yostore.aws.api.exception.APIException;

/** Stand-in for the SDK's helper that makes a folder. */
public class FolderCreateHelper extends BaseHelper {
    private String parent;
    private String display;
    private String attribute;
    private String isGroupAware;

    public FolderCreateHelper(String parent, String display, String attribute) {
        this.parent = parent;
        this.display = display;
        this.attribute = attribute;
    }

    /** The form with the group-aware flag ("1"), which the folder request carries. */
    public FolderCreateHelper(String parent, String display, String attribute, String isGroupAware) {
        this(parent, display, attribute);
        this.isGroupAware = isGroupAware;
    }

    @Override
    public FolderCreateResponse process(ApiConfig cfg) throws APIException {
        return (FolderCreateResponse) super.process(cfg);
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/folder/create/");
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("create", cfg, "parent", parent, "display", display, "attribute", attribute, "isgroupaware", isGroupAware);
    }

    @Override
    protected ApiResponse newResponse() {
        return new FolderCreateResponse();
    }
}
