// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only):
// proxy credentials, optionally for a given host and port.
package com.samsung.android.knox.net;

public class AuthConfig {
    public final String host;
    public final int port;
    public final String username;
    public final String password;

    public AuthConfig(String username, String password) {
        this(null, -1, username, password);
    }

    public AuthConfig(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }
}
