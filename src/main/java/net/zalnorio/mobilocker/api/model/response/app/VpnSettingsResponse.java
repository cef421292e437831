package net.zalnorio.mobilocker.api.model.response.app;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Set;

/**
 * VPN settings for a device. Nullable wrappers and the -1 socksType let an absent value be told
 * apart from a real one.
 */
public class VpnSettingsResponse {

    /**
     * Routes the listed apps through one server, whose type is one of the TYPE_ constants.
     */
    public static class AppServers {

        public ArrayList<String> apps;
        public Server server;

        public static class Server {
            public int id;
            public String address;
            public int port;
            public int type;
            public String username;
            public String password;
            public int tlsTunnelPort;

            public static final int TYPE_HTTP = 0;
            public static final int TYPE_SOCKS = 1;
            public static final int TYPE_DNS = 2;
            public static final int TYPE_TRANSPARENT = 3;
        }

    }

    /**
     * Differs from AppServers.Server: it holds the local DNS address, and its JSON key "host" maps
     * to defaultHost.
     */
    public static class Server {

        @SerializedName(value = "host")
        public String defaultHost;
        public String hostV6;
        public int port;
    }

    /**
     * A named subclass so that Gson keeps the element type AppServers when it deserializes
     * vpnSplitSettings.
     */
    public static class SplitList extends ArrayList<AppServers> {

    }

    public String userId;
    public String socksHost = null;
    public String socksUser = null;
    public String socksPass = null;
    public String socksPort;
    public String socksPortTls;
    /**
     * A Boolean rather than a boolean, so it is null when the key is missing.
     */
    public Boolean socksEnabled;
    /**
     * Stays -1 when the reply has no socksType.
     */
    public int socksType = -1;
    public String vpnAppType;
    public Set<String> vpnAllowedApps;
    public Set<String> vpnDisallowedApps;
    public SplitList vpnSplitSettings;
    public Server onDeviceFilteringLocalDnsServer;

}
