// Stand-in for the RuStore pay SDK (not served by any registry): payment errors; a cancelled
// purchase fails with ProductPurchaseCancelled.
package ru.rustore.sdk.pay.model;

public class RuStorePaymentException extends RuntimeException {
    public RuStorePaymentException(String message) {
        super(message);
    }

    public static class ProductPurchaseCancelled extends RuStorePaymentException {
        public ProductPurchaseCancelled() {
            super("Purchase cancelled");
        }
    }
}
