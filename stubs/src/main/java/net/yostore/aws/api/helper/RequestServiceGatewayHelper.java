package net.yostore.aws.api.helper;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.entity.ApiResponse;
import net.yostore.aws.api.entity.RequestServiceGatewayResponse;

/** Stand-in for the SDK's helper that asks which gateway serves the user. */
public class RequestServiceGatewayHelper extends BaseHelper {

    @Override
    protected String url(ApiConfig cfg) {
        return ApiConfig.serviceUrl() + "/member/requestservicegateway/";
    }

    @Override
    protected String body(ApiConfig cfg) {
        return "<requestservicegateway><userid>" + escape(cfg.userid) + "</userid><password>"
                + escape(cfg.password) + "</password></requestservicegateway>";
    }

    @Override
    protected ApiResponse newResponse() {
        return new RequestServiceGatewayResponse();
    }
}
