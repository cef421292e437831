// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only). The licence
// is never activated here (see license/), so, as with the real SDK, every policy call is refused.
package com.samsung.android.knox.net.wifi;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class WifiPolicy {

    public boolean setAllowUserProfiles(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }
}
