// Stand-in for Realm Java: in-memory store (io.realm.RealmSchema), the class schemas a migration works on.
package io.realm;

public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /**
     * The schema of the class stored under className, or null when the store holds no such class.
     */
    public RealmObjectSchema get(String className) {
        return store.schemaOf(className);
    }
}
