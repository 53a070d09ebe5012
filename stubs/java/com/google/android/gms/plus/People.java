// Stand-in for Google Play services (Google+ API, sign-in): loading "me" gives one person whose
// display name is the client's account name up to the '@'.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public final class People {

    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();
    }

    People() {
    }

    /**
     * Answers at once with success and one person per id, all named from the account, where Google
     * Play services loads each profile from the server.
     */
    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        String account = client.getAccountName();
        int at = account.indexOf('@');
        final String displayName = at > 0 ? account.substring(0, at) : account;
        final List<Person> people = new ArrayList<>();
        for (int i = 0; i < personIds.length; i++) {
            people.add(new Person() {
                @Override
                public String getDisplayName() {
                    return displayName;
                }
            });
        }
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            @Override
            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer(people);
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }
}
