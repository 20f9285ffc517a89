package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.GetMySyncFolderResponse;

/** Stand-in for the SDK's helper that finds the user's top folder (MySyncFolder). */
public class GetMySyncFolderHelper extends BaseHelper {

    public GetMySyncFolderHelper() {
    }

    @Override
    protected String url(ApiConfig cfg) {
        return relayUrl(cfg, "/folder/getmysyncfolder/");
    }

    @Override
    protected String body(ApiConfig cfg) {
        return request("getmysyncfolder", cfg);
    }

    @Override
    protected ApiResponse newResponse() {
        return new GetMySyncFolderResponse();
    }
}
