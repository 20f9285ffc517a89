package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.BrowseFolderResponse;

/** Stand-in for the SDK's helper that lists one page of a folder. */
public class BrowseFolderHelper extends BaseHelper {
    private String folderId;
    private int sortBy;
    private int sortDirection;
    private int pageSize;
    private int pageNo;

    public BrowseFolderHelper(String folderId, int sortBy, int sortDirection, int pageSize, int pageNo) {
        this.folderId = folderId;
        this.sortBy = sortBy;
        this.sortDirection = sortDirection;
        this.pageSize = pageSize;
        this.pageNo = pageNo;
    }

    public void setSort(int sortBy) {
        this.sortBy = sortBy;
    }

    public void setSortByDesc(int sortDirection) {
        this.sortDirection = sortDirection;
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/inforelay/browsefolder/");
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("browse", cfg, "folderid", folderId, "sortby", sortBy, "sortdirection", sortDirection, "pagesize", pageSize, "pageno", pageNo);
    }

    @Override
    protected ApiResponse newResponse() {
        return new BrowseFolderResponse();
    }
}
