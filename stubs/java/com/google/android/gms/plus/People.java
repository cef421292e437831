// A stand-in for com.google.android.gms.plus.People of the unserved Google Plus API (a sign-in service).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {
    /** The stand-in has no signed-in person: null. */
    Person getCurrentPerson(GoogleApiClient googleApiClient);
}
