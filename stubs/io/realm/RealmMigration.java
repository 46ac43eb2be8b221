// Stand-in for Realm Java: in-memory store (io.realm.RealmMigration), run when a store is opened with a newer
// schema version than the one it holds.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
