// Stand-in for Realm Java: in-memory store (io.realm.Sort), the order a query result is sorted in.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
