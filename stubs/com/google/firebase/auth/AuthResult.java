/* Stand-in for Firebase Authentication's AuthResult (not served by any registry). */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
