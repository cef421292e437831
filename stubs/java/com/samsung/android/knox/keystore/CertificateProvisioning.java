// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only). The licence
// is never activated here (see license/), so, as with the real SDK, every policy call is refused.
package com.samsung.android.knox.keystore;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class CertificateProvisioning {

    public int getCredentialStorageStatus() {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public boolean installCertificateToKeystore(String type, byte[] certBytes, String alias, String password, int keystore) {
        throw EnterpriseDeviceManager.notLicensed();
    }

    public void installCertificateWithType(String type, byte[] certBytes) {
        throw EnterpriseDeviceManager.notLicensed();
    }
}
