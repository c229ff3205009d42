// Stand-in for the RuStore pay SDK (not served by any registry): the purchase type asked for.
package ru.rustore.sdk.pay.model;

public enum PreferredPurchaseType {
    ONE_STEP,
    TWO_STEP
}
