// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only). The licence
// is never activated here (see license/), so, as with the real SDK, every policy call is refused.
package com.samsung.android.knox.application;

import com.samsung.android.knox.AppIdentity;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class ApplicationPolicy {

    public boolean setDisableApplication(String packageName) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean setEnableApplication(String packageName) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean clearAppPackageNameFromList() {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public String[] getApplicationStateList(boolean state) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public int addPackageToBatteryOptimizationWhiteList(AppIdentity appIdentity) {
        throw EnterpriseDeviceManager.notLicensed();
    }
}
