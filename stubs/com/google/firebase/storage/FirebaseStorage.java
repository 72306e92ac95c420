// Stands in for Firebase Storage: objects are fetched from the stand-in server (system property
// "dreamquran.server", default http://127.0.0.1:8080/) under storage/<object path>.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
