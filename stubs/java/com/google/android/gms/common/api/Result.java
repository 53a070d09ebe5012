// Stand-in for Google Play services (API results): a result carrying its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
