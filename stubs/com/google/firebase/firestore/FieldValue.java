// Stand-in for Firebase Firestore's FieldValue (not served here): a marker the store replaces
// with the write time.
package com.google.firebase.firestore;

public final class FieldValue {
    private final String kind;

    private FieldValue(String kind) {
        this.kind = kind;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue("serverTimestamp");
    }

    @Override
    public String toString() {
        return kind;
    }
}
