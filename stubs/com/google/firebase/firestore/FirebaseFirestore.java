// Stand-in for Firebase Firestore (com.google.firebase:firebase-firestore, not served here): the
// members the app calls. Documents are kept in this process's memory, keyed by
// "collection/document"; there is no server.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The stored fields of a document, or null. */
    public synchronized Map<String, Object> read(String documentPath) {
        Map<String, Object> doc = documents.get(documentPath);
        return doc == null ? null : new HashMap<>(doc);
    }
}
