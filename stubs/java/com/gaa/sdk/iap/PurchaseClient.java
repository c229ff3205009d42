// Stand-in for the ONE store IAP SDK's PurchaseClient (not served by any registry): a billing client
// with no store behind it. Product details come only from `products`, which a test fills; a purchase
// is canceled by the user unless a test sets `paying`. Paid purchases are kept in `owned` until
// consumed. Every answer is posted to the main looper.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseClient {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public interface Listener<T> {
        void onResponse(IapResult result, T value);
    }

    /** Test hook: the products the store knows, by product id. */
    public static final Map<String, ProductDetail> products = new ConcurrentHashMap<>();
    /** Test hook: the user's purchases not yet consumed. */
    public static final List<PurchaseData> owned = new CopyOnWriteArrayList<>();
    /** Test hook: true makes launchPurchaseFlow pay; else the user cancels. */
    public static boolean paying = false;

    private final Handler m_Main = new Handler(Looper.getMainLooper());

    public PurchaseClient(Context context) {}

    public void queryProductDetailsAsync(List<String> productIds, Listener<List<ProductDetail>> listener) {
        final List<ProductDetail> found = new ArrayList<>();
        for (String id : productIds) {
            if (products.containsKey(id)) {
                found.add(products.get(id));
            }
        }
        post(listener, RESULT_OK, "", found);
    }

    public void launchPurchaseFlow(Activity activity, String productId, Listener<PurchaseData> listener) {
        if (!products.containsKey(productId)) {
            post(listener, RESULT_ITEM_UNAVAILABLE, "Item unavailable", null);
        } else if (!paying) {
            post(listener, RESULT_USER_CANCELED, "User canceled", null);
        } else {
            final PurchaseData purchase = new PurchaseData(productId);
            owned.add(purchase);
            post(listener, RESULT_OK, "", purchase);
        }
    }

    public void consumeAsync(PurchaseData purchase, Listener<PurchaseData> listener) {
        final boolean done = owned.remove(purchase);
        post(listener, done ? RESULT_OK : RESULT_ITEM_NOT_OWNED, done ? "" : "Item not owned", purchase);
    }

    public void acknowledgeAsync(PurchaseData purchase, Listener<PurchaseData> listener) {
        final boolean done = owned.contains(purchase);
        post(listener, done ? RESULT_OK : RESULT_ITEM_NOT_OWNED, done ? "" : "Item not owned", purchase);
    }

    public void queryPurchasesAsync(Listener<List<PurchaseData>> listener) {
        post(listener, RESULT_OK, "", new ArrayList<>(owned));
    }

    private <T> void post(Listener<T> listener, int code, String message, T value) {
        final IapResult result = new IapResult(code, message);
        m_Main.post(() -> listener.onResponse(result, value));
    }
}
