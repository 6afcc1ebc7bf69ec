/* Stand-in for the DJI Mobile SDK (dji.common.flightcontroller.rtk.NetworkServiceSettings): only the members this app calls. */
package dji.common.flightcontroller.rtk;

public class NetworkServiceSettings {
    private final String serverAddress;
    private final int port;
    private final String mountPoint;
    private final String userName;
    private final String password;

    private NetworkServiceSettings(Builder b) {
        serverAddress = b.ip;
        port = b.port;
        mountPoint = b.mountPoint;
        userName = b.userName;
        password = b.password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getPort() {
        return port;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private String ip;
        private int port;
        private String mountPoint;
        private String userName;
        private String password;

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder mountPoint(String mountPoint) {
            this.mountPoint = mountPoint;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public NetworkServiceSettings build() {
            return new NetworkServiceSettings(this);
        }
    }
}
