/*
 * Realm object keyed by sequenceNo that holds a label, a code and an int quantity; its constructor
 * only injects a proxy's context and sets no defaults, so label and code start null and both ints
 * start 0.
 */
package app.receipt;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.app_receipt_ItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Item extends RealmObject implements app_receipt_ItemRealmProxyInterface {

    // user_no
    @PrimaryKey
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
    public String getLabel() {
        return label;
    }

    /**
     * The quantity holds the number of the current company (Company.companyNo).
     */
    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public int getSequenceNo() {
        return sequenceNo;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * setQuantity and setSequenceNo are the only setters here; label and code have no setter in
     * this class.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }
}
