// Stand-in for the RuStore pay SDK (not served by any registry): a ProductId value.
package ru.rustore.sdk.pay.model;

public final class ProductId extends StringValue {
    public ProductId(String value) {
        super(value);
    }
}
