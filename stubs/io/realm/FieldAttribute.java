// Stand-in for Realm Java: in-memory store (io.realm.FieldAttribute), attributes a schema migration gives a new field.
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
