package net.yostore.aws.api.entity;

import org.w3c.dom.Element;

/** Stand-in for the SDK's token answer: the token, the user's servers and package. */
public class AcquireTokenResponse extends ApiResponse {
    private String token;
    private String awsSearchServer;
    private String inforelay;
    private String webrelay;
    private final PackageInfo packageinfo = new PackageInfo();

    public String getToken() {
        return token;
    }

    public String getAwsSearchServer() {
        return awsSearchServer;
    }

    public String getInforelay() {
        return inforelay;
    }

    public String getWebrelay() {
        return webrelay;
    }

    public PackageInfo getPackageinfo() {
        return packageinfo;
    }

    @Override
    public void read(Element root) {
        super.read(root);
        token = text(root, "token", null);
        awsSearchServer = text(root, "searchserver", null);
        inforelay = text(root, "inforelay", null);
        webrelay = text(root, "webrelay", null);
        packageinfo.display = text(root, "display", null);
        packageinfo.capacity = text(root, "capacity", null);
        packageinfo.expire = text(root, "expire", null);
    }

    public static class PackageInfo {
        private String display;
        private String capacity;
        private String expire;

        public String getDisplay() {
            return display;
        }

        public String getCapacity() {
            return capacity;
        }

        public String getExpire() {
            return expire;
        }
    }
}
