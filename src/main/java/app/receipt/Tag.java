package app.receipt;

import io.realm.RealmObject;
import io.realm.b0_2;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm-persisted tag. Only enabled gets an explicit default, so title and label start null and
 * count and createdAt start at 0.
 */
public class Tag extends RealmObject implements b0_2 {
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
    public String C() {
        return title;
    }

    @Override
    public String Q() {
        return label;
    }

    @Override
    public int b() {
        return count;
    }

    @Override
    public long d0() {
        return createdAt;
    }

    @Override
    public boolean n0() {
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
