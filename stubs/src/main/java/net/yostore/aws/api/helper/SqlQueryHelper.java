package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.SqlQueryResponse;

/** Stand-in for the SDK's helper that searches below a folder by name and kind. */
public class SqlQueryHelper extends BaseHelper {
    private String keyword;
    private String kindName;
    private int kind;
    private int offset;
    private String ancestorId;
    private int pageSize = 100;
    private String extensions;

    public SqlQueryHelper(String keyword, String kindName, int kind, int offset) {
        this.keyword = keyword;
        this.kindName = kindName;
        this.kind = kind;
        this.offset = offset;
    }

    public void setAncestorId(String ancestorId) {
        this.ancestorId = ancestorId;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/find/sqlquery/");
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("sqlquery", cfg, "keyword", keyword, "kind", kind, "ancestorid", ancestorId, "extensions", extensions, "offset", offset, "pagesize", pageSize);
    }

    @Override
    protected ApiResponse newResponse() {
        return new SqlQueryResponse();
    }
}
