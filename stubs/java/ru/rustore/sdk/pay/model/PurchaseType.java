// Stand-in for the RuStore pay SDK (not served by any registry): one-step purchases are final at
// once, two-step ones wait for confirmTwoStepPurchase.
package ru.rustore.sdk.pay.model;

public enum PurchaseType {
    ONE_STEP,
    TWO_STEP
}
