// Stand-in for the RuStore pay SDK (not served by any registry): kinds of product.
package ru.rustore.sdk.pay.model;

public enum ProductType {
    CONSUMABLE_PRODUCT,
    NON_CONSUMABLE_PRODUCT
}
