// Stand-in for the RuStore pay SDK (not served by any registry): a InvoiceId value.
package ru.rustore.sdk.pay.model;

public final class InvoiceId extends StringValue {
    public InvoiceId(String value) {
        super(value);
    }
}
