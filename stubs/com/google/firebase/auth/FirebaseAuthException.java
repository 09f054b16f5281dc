/* Stand-in for Firebase Authentication's FirebaseAuthException (not served by any registry): carries
   the ERROR_* code that Utils.getErrorMessage maps. */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
