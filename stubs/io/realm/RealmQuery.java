// Stand-in for Realm Java: in-memory store (io.realm.RealmQuery). Conditions are joined with AND and tested
// on the model's fields (named as RealmStore.fieldNamed resolves them).
package io.realm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private Predicate<E> filter;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private RealmQuery<E> and(Predicate<E> condition) {
        Predicate<E> previous = filter;
        filter = previous == null ? condition : row -> previous.test(row) && condition.test(row);
        return this;
    }

    private Field field(String fieldName, Class<?> wanted) {
        Field f = RealmStore.fieldNamed(clazz, fieldName);
        Class<?> type = f.getType();
        boolean ok;
        if (wanted == String.class) {
            ok = type == String.class;
        } else {
            ok = isIntegral(type);
        }
        if (!ok) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                    + wanted.getSimpleName() + ", expected " + type.getSimpleName() + ".");
        }
        return f;
    }

    static boolean isIntegral(Class<?> type) {
        return type == int.class || type == long.class || type == short.class || type == byte.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class;
    }

    private static void requireValue(Field f, Object value) {
        if (value == null && f.getType().isPrimitive()) {
            throw new IllegalArgumentException("Trying to use null on a non-nullable field '" + f.getName() + "'.");
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field f = field(fieldName, String.class);
        return and(row -> Objects.equals(RealmStore.read(f, row), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Field f = field(fieldName, Integer.class);
        requireValue(f, value);
        return and(row -> sameNumber(RealmStore.read(f, row), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        Field f = field(fieldName, Integer.class);
        requireValue(f, value);
        return and(row -> !sameNumber(RealmStore.read(f, row), value));
    }

    private static boolean sameNumber(Object stored, Integer value) {
        if (stored == null || value == null) {
            return stored == value;
        }
        return ((Number) stored).longValue() == value.longValue();
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        Field f = field(fieldName, String.class);
        if (value == null) {
            throw new IllegalArgumentException("Non-null 'value' required.");
        }
        return and(row -> {
            Object stored = RealmStore.read(f, row);
            return stored != null && ((String) stored).startsWith(value);
        });
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        Field f = field(fieldName, String.class);
        if (value == null) {
            throw new IllegalArgumentException("Non-null 'value' required.");
        }
        return and(row -> {
            Object stored = RealmStore.read(f, row);
            return stored != null && ((String) stored).contains(value);
        });
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, filter, null);
    }

    /**
     * The first matching row in store order, or null.
     */
    public E findFirst() {
        List<E> rows = realm.store.select(clazz, filter, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The highest value of an integer field over the matching rows (a Long), or null when none match.
     */
    public Number max(String fieldName) {
        Field f = field(fieldName, Long.class);
        Long max = null;
        for (E row : realm.store.select(clazz, filter, null)) {
            Object value = RealmStore.read(f, row);
            if (value != null && (max == null || ((Number) value).longValue() > max)) {
                max = ((Number) value).longValue();
            }
        }
        return max;
    }
}
