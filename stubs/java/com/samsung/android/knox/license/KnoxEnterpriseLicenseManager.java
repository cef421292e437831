// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only):
// licence activation always refuses. The refusal sends no success anywhere: the app's "elm"
// activation flag stays unset, and no key (present or absent) changes that.
package com.samsung.android.knox.license;

import android.content.Context;
import android.util.Log;

public class KnoxEnterpriseLicenseManager {
    private static final String TAG = "KnoxEnterpriseLicenseManager";

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager();
    }

    public void activateLicense(String licenseKey) {
        Log.w(TAG, "Licence activation refused: no Knox licence server in this build.");
    }
}
