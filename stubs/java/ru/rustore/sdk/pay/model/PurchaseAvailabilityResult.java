// Stand-in for the RuStore pay SDK (not served by any registry): whether payments can be made.
package ru.rustore.sdk.pay.model;

public abstract class PurchaseAvailabilityResult {
    private PurchaseAvailabilityResult() {}

    public static final class Available extends PurchaseAvailabilityResult {
    }

    public static final class Unavailable extends PurchaseAvailabilityResult {
        private final Throwable m_Cause;

        public Unavailable(Throwable cause) {
            m_Cause = cause;
        }

        public Throwable getCause() {
            return m_Cause;
        }
    }
}
