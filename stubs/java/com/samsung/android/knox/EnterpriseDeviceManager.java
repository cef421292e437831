// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only):
// one policy object of each kind per process. The licence is never activated here (see license/),
// so, as with the real SDK, every policy call is refused with a SecurityException.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {

    /** Knox API level the stand-in reports (above every level SAUtils checks). */
    public static final int API_LEVEL = 35;

    private static EnterpriseDeviceManager instance;

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final GlobalProxy globalProxy = new GlobalProxy();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();


    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager();
        }
        return instance;
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public GlobalProxy getGlobalProxy() {
        return globalProxy;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return certificateProvisioning;
    }

    public boolean setAdminRemovable(boolean removable) {
        throw notLicensed();
    }

    public static SecurityException notLicensed() {
        return new SecurityException("Knox licence not activated");
    }
}
