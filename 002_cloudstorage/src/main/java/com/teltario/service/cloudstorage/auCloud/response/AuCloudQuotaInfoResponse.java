/*
 * Carries the outcome of a quota request together with its used and total byte counts, which are
 * read but never changed after construction.
 */
package com.teltario.service.cloudstorage.auCloud.response;

/** The outcome of a quota request: bytes used and bytes allowed. */
public class AuCloudQuotaInfoResponse {
    /**
     * Its error code is 0 on success; otherwise the two counts carry no meaning of their own.
     */
    private final AuCloudSimplefieldResponse status;
    private final long quotaUsed;
    private final long quotaTotal;

    public AuCloudQuotaInfoResponse(AuCloudSimplefieldResponse status, long quotaUsed, long quotaTotal) {
        this.status = status;
        this.quotaUsed = quotaUsed;
        this.quotaTotal = quotaTotal;
    }

    public AuCloudSimplefieldResponse getStatus() {
        return status;
    }

    public long getQuotaUsed() {
        return quotaUsed;
    }

    public long getQuotaTotal() {
        return quotaTotal;
    }
}
