package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's service gateway answer: the host that serves this user. */
public class RequestServiceGatewayResponse extends ApiResponse {
    private String servicegateway;

    public String getServicegateway() {
        return servicegateway;
    }

    @Override
    public void read(Element root) {
        super.read(root);
        servicegateway = text(root, "servicegateway", null);
    }
}
