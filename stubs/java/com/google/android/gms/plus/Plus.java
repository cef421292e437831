// A stand-in for com.google.android.gms.plus.Plus, the unserved Google Plus API (a sign-in service):
// the Api can be added to a GoogleApiClient, but its client never connects and the people and
// account lookups find nothing.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;

public final class Plus {

    private static final Api.ClientKey<PlusClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<PlusOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<PlusClient, PlusOptions>() {
                @Override
                public PlusClient buildClient(Context context, Looper looper, ClientSettings settings,
                        PlusOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new PlusClient();
                }
            }, CLIENT_KEY);

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = client -> null;
    public static final Account AccountApi = client -> null;

    private Plus() {
    }

    public static final class PlusOptions implements Api.ApiOptions.Optional {
        private PlusOptions() {
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
