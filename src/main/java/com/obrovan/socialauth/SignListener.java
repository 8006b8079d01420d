/*
 * Receives the sign-in outcome: a token on success, or a code and message on error, with constants
 * marking user cancellation.
 */
package com.obrovan.socialauth;

public interface SignListener {
    String ERROR_CODE_USER_CANCELED = "USER_CANCELED";
    String ERROR_MSG_USER_CANCELED = "User canceled";

    void onSuccess(String token);

    void onError(String code, String message);
}
