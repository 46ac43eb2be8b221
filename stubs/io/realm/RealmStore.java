// Stand-in for Realm Java: in-memory store. Holds the rows of one configuration (keyed by its path) for the
// life of the process: per model class a list of the managed objects, a write lock for transactions with
// a saved state to roll back to, and the class schemas a migration sees. Fields are read by reflection;
// a query name matches a field by its exact name, else by its snake_case spelling (company_no -> companyNo).
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final String path;
    private long schemaVersion;
    private final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    private final Map<String, RealmObjectSchema> schemas = new LinkedHashMap<>();
    // Grows on every change that can alter what a query returns; results re-read when it moved.
    private long changeCount;
    private Thread writer;
    private Map<Class<?>, List<RealmModel>> savedTables;
    private Map<RealmModel, Object[]> savedValues;

    private RealmStore(String path, long schemaVersion) {
        this.path = path;
        this.schemaVersion = schemaVersion;
    }

    /**
     * The store for the configuration's path, made empty at the configured version on first use. A store
     * at an older version is migrated first.
     */
    static RealmStore open(RealmConfiguration configuration) {
        synchronized (STORES) {
            RealmStore store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore(configuration.getPath(), configuration.getSchemaVersion());
                STORES.put(configuration.getPath(), store);
            } else if (store.schemaVersion != configuration.getSchemaVersion()) {
                store.migrate(configuration);
            }
            return store;
        }
    }

    private void migrate(RealmConfiguration configuration) {
        long newVersion = configuration.getSchemaVersion();
        if (newVersion < schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + newVersion
                    + " is less than last set version " + schemaVersion + ".");
        }
        if (configuration.getMigration() == null) {
            throw new IllegalStateException("Migration is required due to the following errors:\n- Schema version changed from "
                    + schemaVersion + " to " + newVersion + " (" + path + ")");
        }
        beginWrite();
        try {
            configuration.getMigration().migrate(new DynamicRealm(this), schemaVersion, newVersion);
            schemaVersion = newVersion;
            commitWrite();
        } catch (RuntimeException e) {
            cancelWrite();
            throw e;
        }
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    synchronized long changeCount() {
        return changeCount;
    }

    synchronized RealmObjectSchema schemaOf(String className) {
        return schemas.get(className);
    }

    // ---- transactions ----

    synchronized void beginWrite() {
        Thread current = Thread.currentThread();
        if (writer == current) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + path);
        }
        while (writer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the write lock of " + path, e);
            }
        }
        writer = current;
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmModel>> table : tables.entrySet()) {
            savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            List<Field> fields = fieldsOf(table.getKey());
            for (RealmModel row : table.getValue()) {
                savedValues.put(row, readAll(row, fields));
            }
        }
    }

    synchronized boolean isInWrite() {
        return writer == Thread.currentThread();
    }

    synchronized void commitWrite() {
        checkWrite();
        endWrite();
    }

    /**
     * Puts back the rows and their field values as they were when the transaction began. Objects added
     * since become invalid, deleted ones managed again.
     */
    synchronized void cancelWrite() {
        checkWrite();
        for (List<RealmModel> rows : tables.values()) {
            for (RealmModel row : rows) {
                if (!savedValues.containsKey(row)) {
                    markDeleted(row);
                }
            }
        }
        tables.clear();
        for (Map.Entry<Class<?>, List<RealmModel>> table : savedTables.entrySet()) {
            List<Field> fields = fieldsOf(table.getKey());
            for (RealmModel row : table.getValue()) {
                writeAll(row, fields, savedValues.get(row));
                ((RealmObject) row).store = this;
                ((RealmObject) row).deleted = false;
            }
            tables.put(table.getKey(), table.getValue());
        }
        endWrite();
    }

    private void endWrite() {
        writer = null;
        savedTables = null;
        savedValues = null;
        changeCount++;
        notifyAll();
    }

    private void checkWrite() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- rows ----

    /**
     * The rows of clazz that pass the filter, in the order given (store order when null).
     */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> List<E> select(Class<E> clazz, Predicate<E> filter, Comparator<E> order) {
        List<E> found = new ArrayList<>();
        for (RealmModel row : table(clazz)) {
            if (filter == null || filter.test((E) row)) {
                found.add((E) row);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return found;
    }

    /**
     * Stores a copy of an unmanaged object and returns the copy; an object this store already manages is
     * returned as it is.
     */
    synchronized <E extends RealmModel> E insertCopy(E object) {
        checkWrite();
        RealmObject managed = asRealmObject(object);
        if (managed.store == this) {
            return object;
        }
        Field key = primaryKeyOf(object.getClass());
        if (key != null && findByKey(object.getClass(), key, read(key, object)) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + read(key, object)
                    + " in " + className(object.getClass()));
        }
        E copy = newInstance(object);
        writeAll(copy, fieldsOf(object.getClass()), readAll(object, fieldsOf(object.getClass())));
        table(object.getClass()).add(copy);
        asRealmObject(copy).store = this;
        changeCount++;
        return copy;
    }

    /**
     * Copies the object's values onto the stored row with the same primary key, or stores a copy when no
     * row has that key.
     */
    synchronized <E extends RealmModel> E insertOrUpdateCopy(E object) {
        checkWrite();
        Field key = primaryKeyOf(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        if (asRealmObject(object).store == this) {
            return object;
        }
        @SuppressWarnings("unchecked")
        E row = (E) findByKey(object.getClass(), key, read(key, object));
        if (row == null) {
            return insertCopy(object);
        }
        List<Field> fields = fieldsOf(object.getClass());
        writeAll(row, fields, readAll(object, fields));
        changeCount++;
        return row;
    }

    static <E extends RealmModel> E unmanagedCopy(E object) {
        E copy = newInstance(object);
        writeAll(copy, fieldsOf(object.getClass()), readAll(object, fieldsOf(object.getClass())));
        return copy;
    }

    synchronized void remove(RealmModel object) {
        checkWrite();
        List<RealmModel> rows = table(object.getClass());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == object) {
                rows.remove(i);
                break;
            }
        }
        markDeleted(object);
        changeCount++;
    }

    private static void markDeleted(RealmModel object) {
        RealmObject row = (RealmObject) object;
        row.store = null;
        row.deleted = true;
    }

    private RealmModel findByKey(Class<?> clazz, Field key, Object value) {
        for (RealmModel row : table(clazz)) {
            if (Objects.equals(read(key, row), value)) {
                return row;
            }
        }
        return null;
    }

    private List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
            RealmObjectSchema schema = new RealmObjectSchema(className(clazz));
            for (Field f : fieldsOf(clazz)) {
                schema.putField(f.getName(), f.getType(), f.getType().isPrimitive());
            }
            schemas.put(className(clazz), schema);
        }
        return rows;
    }

    private static RealmObject asRealmObject(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (!(object instanceof RealmObject)) {
            throw new IllegalArgumentException(object.getClass() + " is not part of the schema for this Realm.");
        }
        return (RealmObject) object;
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return (E) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create a " + object.getClass().getName(), e);
        }
    }

    // ---- fields ----

    static String className(Class<?> clazz) {
        RealmClass realmClass = clazz.getAnnotation(RealmClass.class);
        if (realmClass != null && !realmClass.name().isEmpty()) {
            return realmClass.name();
        }
        return clazz.getSimpleName();
    }

    /**
     * The stored fields of a model: every instance field of the class and its superclasses below
     * RealmObject, except static and transient ones.
     */
    static List<Field> fieldsOf(Class<?> clazz) {
        List<Field> cached = FIELDS.get(clazz);
        if (cached != null) {
            return cached;
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        FIELDS.put(clazz, fields);
        return fields;
    }

    /**
     * The field a query names: the field of that exact name, else the one whose name is the camelCase of
     * a snake_case name (tran_date -> tranDate).
     */
    static Field fieldNamed(Class<?> clazz, String name) {
        if (name == null) {
            throw new IllegalArgumentException("Non-null 'fieldName' required.");
        }
        String camel = snakeToCamel(name);
        Field byCamel = null;
        for (Field f : fieldsOf(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
            if (byCamel == null && f.getName().equals(camel)) {
                byCamel = f;
            }
        }
        if (byCamel != null) {
            return byCamel;
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                + className(clazz) + "'.");
    }

    private static String snakeToCamel(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = false;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '_') {
                upper = sb.length() > 0;
            } else if (upper) {
                sb.append(Character.toUpperCase(ch));
                upper = false;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    static Field primaryKeyOf(Class<?> clazz) {
        for (Field f : fieldsOf(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] readAll(Object row, List<Field> fields) {
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = read(fields.get(i), row);
        }
        return values;
    }

    private static void writeAll(Object row, List<Field> fields, Object[] values) {
        try {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).set(row, values[i]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
