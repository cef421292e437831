// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only). The licence
// is never activated here (see license/), so, as with the real SDK, every policy call is refused.
package com.samsung.android.knox.net;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class GlobalProxy {

    public int setGlobalProxy(ProxyProperties proxyProperties) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public ProxyProperties getGlobalProxy() {
        throw EnterpriseDeviceManager.notLicensed();
    }
}
