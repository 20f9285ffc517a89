package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;

/** Stand-in for the SDK's helper that removes a folder: a file's removal at the folder path. */
public class FolderRemoveHelper extends FileRemoveHelper {

    public FolderRemoveHelper(String id, String isGroupAware) {
        this(id);
    }

    public FolderRemoveHelper(String id) {
        super(id);
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/folder/remove/");
    }
}
