// Stand-in for Firebase Firestore's DocumentReference (not served here): set() replaces the
// document's fields in the in-memory store; a FieldValue.serverTimestamp() becomes the time of
// the write.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Task<Void> set(Map<String, ?> data) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (data == null) {
            source.setException(new NullPointerException("data"));
            return source.getTask();
        }
        Map<String, Object> fields = new HashMap<>();
        Date now = new Date();
        for (Map.Entry<String, ?> e : data.entrySet()) {
            Object v = e.getValue();
            fields.put(e.getKey(), v instanceof FieldValue ? now : v);
        }
        synchronized (store) {
            store.documents.put(path, fields);
        }
        source.setResult(null);
        return source.getTask();
    }
}
