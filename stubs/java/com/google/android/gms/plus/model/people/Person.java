// A stand-in for com.google.android.gms.plus.model.people.Person of the unserved Google Plus API
// (a sign-in service): only the members LoginActivity reads.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();

    Image getImage();

    String getUrl();

    interface Image {
        String getUrl();
    }
}
