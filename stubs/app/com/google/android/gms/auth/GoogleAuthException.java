/*
 * Stand-in for Google sign-in (Google Play services), which no host here has: a failed token
 * request.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
