// A stand-in for com.google.android.gms.plus.Account of the unserved Google Plus API (a sign-in service).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
    /** The stand-in has no account: null. */
    String getAccountName(GoogleApiClient googleApiClient);
}
