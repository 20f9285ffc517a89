package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;

/** Stand-in for the SDK's helper that renames a folder: a file's rename at the folder path. */
public class FolderRenameHelper extends FileRenameHelper {

    public FolderRenameHelper(String id, boolean isShared, boolean isGroupAware, String display, String groupAware) {
        this(id, isShared, isGroupAware, display);
    }

    public FolderRenameHelper(String id, boolean isShared, boolean isGroupAware, String display) {
        super(id, isShared, isGroupAware, display);
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/folder/rename/");
    }
}
