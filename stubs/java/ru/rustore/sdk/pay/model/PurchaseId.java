// Stand-in for the RuStore pay SDK (not served by any registry): a PurchaseId value.
package ru.rustore.sdk.pay.model;

public final class PurchaseId extends StringValue {
    public PurchaseId(String value) {
        super(value);
    }
}
