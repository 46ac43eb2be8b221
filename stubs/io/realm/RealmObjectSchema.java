// Stand-in for Realm Java: in-memory store (io.realm.RealmObjectSchema), the field list of one stored class.
package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {
    private final String className;
    // Field name -> type, in the order the fields were added.
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();
    // Field name -> whether the field refuses null.
    private final Map<String, Boolean> required = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    void putField(String fieldName, Class<?> type, boolean notNull) {
        fields.put(fieldName, type);
        required.put(fieldName, notNull);
    }

    /**
     * Adds a field to the class. A name already in use is refused, as is an empty name.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        boolean notNull = fieldType.isPrimitive()
                || Arrays.asList(attributes).contains(FieldAttribute.REQUIRED);
        putField(fieldName, fieldType, notNull);
        return this;
    }
}
