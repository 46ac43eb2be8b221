// Stand-in for Realm Java: in-memory store (io.realm.internal.RealmObjectProxy). The in-memory store keeps the
// model objects themselves, so no object ever is such a proxy; the models only test for it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
