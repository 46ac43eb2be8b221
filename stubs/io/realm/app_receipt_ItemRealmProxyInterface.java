// Stand-in for Realm Java: in-memory store. Stands in for the accessor interface Realm's annotation processor
// generates for the model app.receipt.Item; the in-memory store reads the model's fields directly.
package io.realm;

public interface app_receipt_ItemRealmProxyInterface {
    String getLabel();
    int getQuantity();
    int getSequenceNo();
    String getCode();
}
