package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.AcquireTokenResponse;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.exception.APIException;

/** Stand-in for the SDK's helper that signs the user in at the gateway and gets a token. */
public class AcquireTokenHelper extends BaseHelper {
    private String auxpassword;

    public void setAuxpassword(String auxpassword) {
        this.auxpassword = auxpassword;
    }

    @Override
    protected String url(ApiConfig cfg) throws APIException {
        return gatewayUrl(cfg) + "/member/acquiretoken/";
    }

    @Override
    protected String body(ApiConfig cfg) {
        return "<aaa><userid>" + escape(cfg.userid) + "</userid><password>" + escape(cfg.password)
                + "</password><auxpassword>" + escape(auxpassword) + "</auxpassword></aaa>";
    }

    @Override
    protected ApiResponse newResponse() {
        return new AcquireTokenResponse();
    }
}
