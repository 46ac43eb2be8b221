// Stand-in for Firebase Firestore's CollectionReference (not served here).
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(store, path + "/" + documentPath);
    }
}
