/*
 * Reports a Google token request's outcome: the token, a recoverable auth exception, another
 * exception, or a Play Services error code.
 */
package it.galtelio.mobile.android.riqrcode.listener;

import com.google.android.gms.auth.UserRecoverableAuthException;

public interface GoogleTokenListener {
    void onRetrieveGoogleToken(String token);

    void onRecoverableAuth(UserRecoverableAuthException recoverable);

    void onGoogleAuthExeption(Exception fatalException);

    void onPlayServicesUnavailable(int googlePlayErrorCode);
}
