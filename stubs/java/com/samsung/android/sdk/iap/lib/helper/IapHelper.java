// Stand-in for the Samsung IAP SDK's IapHelper (not served by any registry): a billing helper with
// no Galaxy Store behind it. Product details come only from `products`, which a test fills; a payment
// is canceled by the user unless a test sets `paying`. Paid items are kept in `owned` until consumed.
// Every answer is posted to the main looper.
package com.samsung.android.sdk.iap.lib.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers on one generic Listener posted to the main looper, while Samsung uses a separate
 * listener interface per call.
 */
public class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    public interface Listener<T> {
        void onResult(ErrorVo error, T value);
    }

    /** Test hook: the items the store knows, by item id. */
    public static final Map<String, ProductVo> products = new ConcurrentHashMap<>();
    /** Test hook: the user's paid items not yet consumed. */
    public static final List<PurchaseVo> owned = new CopyOnWriteArrayList<>();
    /** Test hook: true makes startPayment pay; else the user cancels. */
    public static boolean paying = false;

    private final Handler m_Main = new Handler(Looper.getMainLooper());

    private IapHelper() {}

    /**
     * Returns a new helper on each call, while the Samsung helper is one shared instance.
     */
    public static IapHelper getInstance(Context context) {
        return new IapHelper();
    }

    /** itemIds is a comma-separated list; unknown ids are left out of the answer. */
    public void getProductsDetails(String itemIds, Listener<ArrayList<ProductVo>> listener) {
        final ArrayList<ProductVo> found = new ArrayList<>();
        // An empty itemIds finds nothing here unless a test registered that key, while Samsung
        // answers it with every item.
        for (String id : itemIds.split(",")) {
            if (products.containsKey(id)) {
                found.add(products.get(id));
            }
        }
        post(listener, IAP_ERROR_NONE, "", found);
    }

    public void startPayment(Activity activity, String itemId, Listener<PurchaseVo> listener) {
        if (!products.containsKey(itemId)) {
            post(listener, IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "Product does not exist", null);
        } else if (!paying) {
            post(listener, IAP_PAYMENT_IS_CANCELED, "Payment canceled", null);
        } else {
            final PurchaseVo purchase = new PurchaseVo(itemId);
            owned.add(purchase);
            post(listener, IAP_ERROR_NONE, "", purchase);
        }
    }

    public void consumePurchasedItems(String purchaseId, Listener<String> listener) {
        for (PurchaseVo purchase : owned) {
            if (purchase.getPurchaseId().equals(purchaseId)) {
                owned.remove(purchase);
                post(listener, IAP_ERROR_NONE, "", purchaseId);
                return;
            }
        }
        post(listener, IAP_ERROR_COMMON, "Item not owned", purchaseId);
    }

    public void getOwnedList(Listener<ArrayList<PurchaseVo>> listener) {
        post(listener, IAP_ERROR_NONE, "", new ArrayList<>(owned));
    }

    private <T> void post(Listener<T> listener, int code, String message, T value) {
        final ErrorVo error = new ErrorVo(code, message);
        m_Main.post(() -> listener.onResult(error, value));
    }
}
