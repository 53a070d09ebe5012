// Stand-in for Google Play services (client APIs): names an API a GoogleApiClient uses, with its
// options type.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
