// Stand-in for Realm Java: in-memory store (io.realm.RealmModel), the common type of every stored model class.
package io.realm;

public interface RealmModel {
}
