// Stand-in for the RuStore pay SDK (not served by any registry): PAID until a two-step purchase
// is confirmed.
package ru.rustore.sdk.pay.model;

public enum ProductPurchaseStatus {
    PAID,
    CONFIRMED
}
