package fenrolix.com.taxilibrary.bean;

/** The access layer's answer: the server the app should talk to. */
public class AccessTaxiHostBean {
    private AccessServer accessServer;

    public AccessServer getAccessServer() {
        return accessServer;
    }

    public void setAccessServer(AccessServer accessServer) {
        this.accessServer = accessServer;
    }

    public static class AccessServer {
        /** host[:port][/path], without scheme. */
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
