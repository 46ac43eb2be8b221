package app.receipt;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.app_receipt_TagRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm-persisted tag. Only enabled gets an explicit default, so title and label start null and
 * count and createdAt start at 0.
 */
// Stored under the class name the schema migration uses for integrity-check history.
@RealmClass(name = "IntegrityItem")
public class Tag extends RealmObject implements app_receipt_TagRealmProxyInterface {
    public String title;

    public boolean enabled;

    public String label;

    public int count;

    public long createdAt;

    public Tag() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Explicit false keeps a new tag disabled until setEnabled(true) is called.
        setEnabled(false);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
