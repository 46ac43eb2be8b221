/*
 * Wraps another Realm proxy mediator and narrows the schema it exposes to a fixed set of allowed
 * model classes. The set is computed once in the constructor from the delegate's model classes and
 * the filter collection, and cannot change afterwards. Most class-specific operations first check
 * the class against the set, throwing IllegalArgumentException for any other class, then forward
 * the call to the delegate unchanged. Schema queries return only allowed entries.
 */
package app.realm.filter;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilteredRealmMediator extends RealmProxyMediator {

    private final RealmProxyMediator delegate;
    private final Set allowedClasses;

    // includeClasses가 false면 filterClasses 중 모델 클래스인 것만, true면 filterClasses에 없는 모델 클래스만 허용한다.
    public FilteredRealmMediator(RealmProxyMediator delegate, Collection filterClasses, boolean includeClasses) {
        this.delegate = delegate;
        Set allowedClasses = new HashSet<>();
        // With a null delegate the allowed set stays empty, so every checked call throws.
        if (delegate != null) {
            Set modelClasses = delegate.getModelClasses();
            if (!includeClasses) {
                for (Class filterClass : (Collection<Class>) filterClasses) {
                    // Filter classes that the delegate does not know are dropped, so the set only
                    // holds the delegate's model classes.
                    if (modelClasses.contains(filterClass)) {
                        allowedClasses.add(filterClass);
                    }
                }
            } else {
                for (Class modelClass : (Set<Class>) modelClasses) {
                    if (!filterClasses.contains(modelClass)) {
                        allowedClasses.add(modelClass);
                    }
                }
            }
        }
        this.allowedClasses = Collections.unmodifiableSet(allowedClasses);
    }

    private void checkClassAllowed(Class realmClass) {
        if (!allowedClasses.contains(realmClass)) {
            throw new IllegalArgumentException(realmClass.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    @Override
    public RealmModel copyOrUpdate(Realm realm, RealmModel obj, boolean isUpdate, Map cache, Set fields) {
        // getOriginalModelClass maps a managed proxy object's class to its model class, so proxies
        // pass the check like plain model objects.
        Class objClass = Util.getOriginalModelClass(obj.getClass());
        checkClassAllowed(objClass);
        return delegate.copyOrUpdate(realm, obj, isUpdate, cache, fields);
    }

    @Override
    public ColumnInfo createColumnInfo(Class clazz, OsSchemaInfo externalOsSchemaInfo) {
        checkClassAllowed(clazz);
        return delegate.createColumnInfo(clazz, externalOsSchemaInfo);
    }

    @Override
    protected Class getClazzImpl(String className) {
        return delegate.getClazz(className);
    }

    @Override
    public Map getExpectedObjectSchemaInfoMap() {
        Map result = new HashMap();
        // Builds a new map on each call, keeping only entries whose key is an allowed class; the
        // delegate's map is left as it is.
        for (Map.Entry entry : (Set<Map.Entry>) delegate.getExpectedObjectSchemaInfoMap().entrySet()) {
            if (allowedClasses.contains(entry.getKey())) {
                result.put((Class) entry.getKey(), (OsObjectSchemaInfo) entry.getValue());
            }
        }
        return result;
    }

    @Override
    public Set getModelClasses() {
        // Returns the unmodifiable set built in the constructor, so callers cannot widen the
        // filter through it.
        return allowedClasses;
    }

    @Override
    protected String getSimpleClassNameImpl(Class clazz) {
        checkClassAllowed(clazz);
        return delegate.getSimpleClassName(clazz);
    }

    @Override
    protected boolean hasPrimaryKeyImpl(Class clazz) {
        return delegate.hasPrimaryKey(clazz);
    }

    @Override
    public boolean isEmbedded(Class clazz) {
        Class objClass = Util.getOriginalModelClass(clazz);
        checkClassAllowed(objClass);
        // The check uses the original model class, while the delegate receives clazz as given.
        return delegate.isEmbedded(clazz);
    }

    @Override
    public RealmModel newInstance(Class clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List excludeFields) {
        checkClassAllowed(clazz);
        return delegate.newInstance(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public boolean transformerApplied() {
        // With no delegate it reports true.
        return delegate == null ? true : delegate.transformerApplied();
    }
}
