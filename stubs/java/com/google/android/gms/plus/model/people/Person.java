// Stand-in for Google Play services (Google+ API, sign-in): a person's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();
}
