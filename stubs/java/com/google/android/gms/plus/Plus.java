// Stand-in for Google Play services (Google+ API, sign-in): the API handle, its options and the
// people and account parts the app uses.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exposes the Plus API handle plus single People and Account objects; built options share the
 * builder's list of activity types.
 */
public final class Plus {
    public static final Api<PlusOptions> API = new Api<>("Plus.API");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class PlusOptions {
        private final List<String> mActivityTypes;

        private PlusOptions(List<String> activityTypes) {
            mActivityTypes = activityTypes;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<String> mActivityTypes = new ArrayList<>();

            public Builder addActivityTypes(String... activityTypes) {
                Collections.addAll(mActivityTypes, activityTypes);
                return this;
            }

            public PlusOptions build() {
                return new PlusOptions(mActivityTypes);
            }
        }
    }
}
