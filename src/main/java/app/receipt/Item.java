package app.receipt;

import io.realm.RealmObject;
import io.realm.f0_2;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm-persisted line entry with no explicit defaults. Label and code start null, and quantity
 * and sequenceNo start at 0.
 */
public class Item extends RealmObject implements f0_2 {

    public int sequenceNo;

    public String label;

    public String code;

    public int quantity;

    public Item() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String G() {
        return label;
    }

    /**
     * Here a() returns the quantity, while in Company a() returns companyNo.
     */
    @Override
    public int a() {
        return quantity;
    }

    @Override
    public int b() {
        return sequenceNo;
    }

    @Override
    public String b0() {
        return code;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }
}
