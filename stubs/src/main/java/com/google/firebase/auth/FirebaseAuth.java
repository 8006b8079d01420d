// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served). Nobody is ever
// signed in to it, and signing out does nothing.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Object getCurrentUser() {
        return null;
    }

    public void signOut() {
    }
}
