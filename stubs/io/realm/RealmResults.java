// Stand-in for Realm Java: in-memory store (io.realm.RealmResults). A live list: it re-reads its query from
// the store whenever the store changed since the last read, so it follows rows added, changed (after the
// commit) and deleted. Iterating walks a snapshot, so deleting while iterating skips nothing.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Predicate<E> filter;
    private final Comparator<E> order;
    private List<E> rows;
    private long readAt = -1;

    RealmResults(Realm realm, Class<E> clazz, Predicate<E> filter, Comparator<E> order) {
        this.realm = realm;
        this.clazz = clazz;
        this.filter = filter;
        this.order = order;
    }

    private List<E> rows() {
        long now = realm.store.changeCount();
        if (rows == null || now != readAt) {
            rows = realm.store.select(clazz, filter, order);
            readAt = now;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    /**
     * The last row; throws IndexOutOfBoundsException when there is none.
     */
    public E last() {
        List<E> all = rows();
        if (all.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return all.get(all.size() - 1);
    }

    /**
     * Deletes every row in these results. Needs a write transaction. Returns whether anything was deleted.
     */
    public boolean deleteAllFromRealm() {
        List<E> doomed = new ArrayList<>(rows());
        if (!realm.store.isInWrite()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
        for (E row : doomed) {
            realm.store.remove(row);
        }
        return !doomed.isEmpty();
    }

    /**
     * The same rows ordered by one field; null sorts first in ascending order. Equal values keep their order.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Field f = RealmStore.fieldNamed(clazz, fieldName);
        Comparator<E> byField = (a, b) -> compareValues(RealmStore.read(f, a), RealmStore.read(f, b));
        if (sortOrder == Sort.DESCENDING) {
            byField = byField.reversed();
        }
        return new RealmResults<>(realm, clazz, filter, byField);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
