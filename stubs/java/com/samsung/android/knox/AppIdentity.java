// A stand-in for the Samsung Knox SDK (not served; it ships for Samsung devices only):
// a package name with an optional signature.
package com.samsung.android.knox;

public class AppIdentity {
    public final String packageName;
    public final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }
}
