// Stand-in for the RuStore pay SDK (not served by any registry): a OrderId value.
package ru.rustore.sdk.pay.model;

public final class OrderId extends StringValue {
    public OrderId(String value) {
        super(value);
    }
}
