// Stand-in for Realm Java: in-memory store (io.realm.annotations.RealmClass). name gives the class name the
// schema (and so a migration) knows the model by, when it differs from the Java class name.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
    String name() default "";
}
