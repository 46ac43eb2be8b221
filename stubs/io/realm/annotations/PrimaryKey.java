// Stand-in for Realm Java: in-memory store (io.realm.annotations.PrimaryKey). Marks the field whose value is
// unique per class; copyToRealmOrUpdate finds the stored row to update by it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
