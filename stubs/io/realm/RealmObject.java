// Stand-in for Realm Java: in-memory store (io.realm.RealmObject), base class of the stored models. An object
// is managed once the store holds it (the copy copyToRealm/insert made, or a row a query returned).
package io.realm;

public abstract class RealmObject implements RealmModel {
    // The store holding this object, null while it is unmanaged or after it was deleted.
    transient RealmStore store;
    // Set when the object was removed from its store; it cannot be deleted again.
    transient boolean deleted;

    /**
     * Removes this object from its store. Needs a write transaction on the current thread.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            if (deleted) {
                throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
            }
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.remove(this);
    }
}
