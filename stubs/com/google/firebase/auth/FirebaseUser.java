// Stands in for Firebase Auth's FirebaseUser: the account signed in with a credential.
package com.google.firebase.auth;

public class FirebaseUser {
    final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
    }
}
