// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only):
// a static (host, port, exclusions) or PAC proxy with credentials.
package com.samsung.android.knox.net;

import java.util.List;

public class ProxyProperties {
    public String hostname;
    public int portNumber;
    public List<String> exclusionList;
    public String pacFileUrl;
    public List<AuthConfig> authConfigList;

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setExclusionList(List<String> exclusionList) {
        this.exclusionList = exclusionList;
    }

    public void setPacFileUrl(String pacFileUrl) {
        this.pacFileUrl = pacFileUrl;
    }

    public void setAuthConfigList(List<AuthConfig> authConfigList) {
        this.authConfigList = authConfigList;
    }
}
