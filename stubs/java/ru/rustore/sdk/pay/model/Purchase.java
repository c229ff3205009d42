// Stand-in for the RuStore pay SDK (not served by any registry): a purchase as listed by
// getPurchases.
package ru.rustore.sdk.pay.model;

public interface Purchase {
    PurchaseId getPurchaseId();

    OrderId getOrderId();

    PurchaseType getPurchaseType();
}
