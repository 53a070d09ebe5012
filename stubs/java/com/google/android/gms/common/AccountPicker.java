// Stand-in for Google Play services (account picker, device UI). The intent asks for the account
// picker; the account it would choose is the system property alo.signin.google.account (default
// tester@gmail.example), put in the intent as "authAccount", the extra the picker's result
// carries, so whoever answers the activity result can hand it back.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        intent.putExtra("authAccount", System.getProperty("alo.signin.google.account", "tester@gmail.example"));
        intent.putExtra("accountType", "com.google");
        return intent;
    }
}
