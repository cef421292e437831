// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only). The licence
// is never activated here (see license/), so, as with the real SDK, every policy call is refused.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class RestrictionPolicy {

    public boolean allowSafeMode(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowScreenPinning(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean setTethering(boolean enable) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowDeveloperMode(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean allowFactoryReset(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean setScreenCapture(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        throw EnterpriseDeviceManager.notLicensed();
    }
}
