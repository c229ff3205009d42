// Stand-in for the RuStore pay SDK's client (not served by any registry). It sells only what a
// test puts in `products`, answers every purchase as cancelled unless a test sets `paying`, and
// keeps the purchases it made in `purchases`. All results arrive on the main looper.
package ru.rustore.sdk.pay;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductPurchase;

public final class RuStorePayClient {
    /** Test hook: false makes getPurchaseAvailability answer Unavailable. */
    public static boolean available = true;
    /** Test hook: true makes purchase pay; otherwise it is cancelled. */
    public static boolean paying = false;
    /** Test hook: the store's catalogue. */
    public static final List<Product> products = Collections.synchronizedList(new ArrayList<Product>());
    /** Purchases made (or added by a test), in their current status. */
    public static final List<ProductPurchase> purchases = Collections.synchronizedList(new ArrayList<ProductPurchase>());
    /** Every intent handed to proceedIntent. */
    public static final List<Intent> proceededIntents = Collections.synchronizedList(new ArrayList<Intent>());

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private final RuStorePayClient m_Instance = new RuStorePayClient();

        private Companion() {}

        public RuStorePayClient getInstance() {
            return m_Instance;
        }
    }

    private final PurchaseInteractor m_Purchases = new PurchaseInteractor();
    private final ProductInteractor m_Products = new ProductInteractor();
    private final IntentInteractor m_Intents = new IntentInteractor();

    private RuStorePayClient() {}

    public PurchaseInteractor getPurchaseInteractor() {
        return m_Purchases;
    }

    public ProductInteractor getProductInteractor() {
        return m_Products;
    }

    public IntentInteractor getIntentInteractor() {
        return m_Intents;
    }
}
