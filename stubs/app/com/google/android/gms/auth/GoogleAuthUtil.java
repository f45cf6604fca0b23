/*
 * Stand-in for Google sign-in (Google Play services), which no host here has. It gives a token
 * for any named account of the Google type and fails for an empty or foreign one.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (account == null || TextUtils.isEmpty(account.name) || !GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (TextUtils.isEmpty(scope)) {
            throw new GoogleAuthException("BadScope");
        }
        return "token-" + UUID.nameUUIDFromBytes((account.name + scope).getBytes()).toString();
    }

    private GoogleAuthUtil() {
    }
}
