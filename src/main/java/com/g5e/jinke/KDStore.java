/*
 * Connects the native store interface to the JKSdk payment SDK. The constructor builds an
 * in-memory product catalog from the config's "products" array and installs one pay listener.
 * BeginPurchase stores a request under a fresh UUID order id before launching payment. The
 * listener's results are matched back to that request through the "cp_order_id" field and reported
 * through the context. Products and requests live in two HashMaps, keyed by product id and order
 * id. Restoring purchases and finishing a purchase complete at once without calling the SDK.
 */
package com.g5e.jinke;

import android.util.Log;

import androidx.core.util.Consumer;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.jinke.track.JKSdk;
import com.jinke.track.Listener.PayListener;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

// ----------------------------------------------------------------------------

public class KDStore implements KDNativeStore.Provider {

    public KDStore(KDNativeStore.Context ctx) {
        m_Context = ctx;

        JSONObject cfg = ctx.getConfig();
        if (cfg != null) {
            JSONArray products = cfg.optJSONArray("products");
            if (products != null) {
                for (int i = 0; i < products.length(); ++i) {
                    JSONObject product = products.optJSONObject(i);
                    if (product != null) {
                        // Entries that are not JSON objects are skipped, and a later entry with
                        // the same "id" replaces an earlier one because the map is keyed by that
                        // field.
                        m_Products.put(product.optString("id"), new ProductImpl(product));
                    }
                }
            }
        }

        // One listener is installed here, so every payment result from the SDK goes through
        // handlePayResult for this instance. onProcessing only logs and leaves the request's state
        // unchanged.
        JKSdk.setPayListener(new PayListener() {
            @Override
            public void onSuccess(int code, String message) {
                Log.i("PayListener", "onSuccess: " + message);
                handlePayResult(message, KD_STORE_PURCHASED);
            }

            @Override
            public void onFail(int code, String message) {
                Log.e("PayListener", "onFail: " + message);
                handlePayResult(message, KD_STORE_FAILED);
            }

            @Override
            public void onCancel(int code, String message) {
                Log.w("PayListener", "onCancel: " + message);
                handlePayResult(message, KD_STORE_CANCELED);
            }

            @Override
            public void onProcessing(int code, String message) {
                Log.d("PayListener", "onProcessing: " + message);
            }
        });
    }

    /**
     * Expects message to be a JSON object holding "cp_order_id", plus "iap_id" when no request is
     * known for that order. getString throws when a needed key is absent, and the catch only
     * prints the stack trace, so no state change is reported in that case.
     */
    private void handlePayResult(String message, int state) {
        try {
            JSONObject resultObject = new JSONObject(message);
            resultObject.optString("message", message);
            String orderId = resultObject.getString("cp_order_id");
            RequestImpl request = m_Requests.get(orderId);

            // A result for an order id that BeginPurchase did not register in this process gets a
            // new request built from the SDK's product id, so the context still hears about it.
            if (request == null) {
                request = new RequestImpl(resultObject.getString("iap_id"), orderId);
                m_Requests.put(orderId, request);
            }

            // A purchase keeps the whole raw message as the result, which GetReceipt and
            // GetNativeObject then return. Failure and cancel clear the result and leave the error
            // text null.
            switch (state) {
                case KD_STORE_PURCHASED:
                    request.SetState(state, message);
                    break;
                case KD_STORE_FAILED:
                case KD_STORE_CANCELED:
                    request.SetFailed(state, null);
                    break;
            }

            m_Context.onRequestStateChanged(request);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Close() {
    }

    @Override
    public String GetAppLink() {
        // The link is built from the host Activity's package name.
        return "https://jinke.com/game/" + m_Context.getNative().getActivity().getPackageName();
    }

    @Override
    public String GetTitle() {
        return "Jinke";
    }

    @Override
    public KDNativeStore.Product GetProduct(String pid) {
        // Only ids loaded from the config in the constructor are known, and any other id throws
        // KDNativeError instead of returning null.
        ProductImpl p = m_Products.get(pid);
        if (p == null) {
            throw new KDNativeError(24);
        }

        return p;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
        // The cast requires a product obtained from GetProduct; any other Product subclass throws
        // ClassCastException.
        ProductImpl p = (ProductImpl) product;

        // The request is stored under this random order id before launchPay. The listener looks
        // requests up by "cp_order_id", so it finds this same object, and the reference returned
        // to the caller sees the state change.
        String orderId = UUID.randomUUID().toString();

        RequestImpl r = new RequestImpl(p.GetID(), orderId);
        m_Requests.put(orderId, r);

        // Player_FirstActiveTime and Player_Level must be decimal integers, because
        // Integer.parseInt throws on null or non-numeric text before launchPay runs.
        String playerId = m_Context.getEnv("Player_ID");
        String playerNick = m_Context.getEnv("Player_Nick");
        String playerFirstActiveTime = m_Context.getEnv("Player_FirstActiveTime");
        String playerLevel = m_Context.getEnv("Player_Level");

        // The price is passed as the config's integer amount with its currency code, the same pair
        // that GetLocalizedPrice formats.
        JKSdk.launchPay(
                p.GetID(),
                orderId,
                "",
                p.GetPriceAmount(),
                p.GetCurrencyCode(),
                1,
                playerId,
                "",
                playerNick,
                Integer.parseInt(playerFirstActiveTime),
                Integer.parseInt(playerLevel),
                1,
                "",
                p.GetLocalizedTitle()
        );

        return r;
    }

    @Override
    public void FinishPurchaseAsync(KDNativeStore.Request req, boolean fSuccess, Consumer<Integer> cb) {
        // Completes synchronously with 0 whatever fSuccess is, and the SDK is not told about the
        // finish.
        cb.accept(0);
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        // Makes a request with no product or order id and marks it restored at once. The context
        // is notified before the method returns, and the receipt is null because no result data is
        // set.
        RequestImpl r = new RequestImpl(null, null);
        m_Requests.put(null, r);
        r.SetState(KD_STORE_RESTORED, null);
        m_Context.onRequestStateChanged(r);
        return r;
    }

    @Override
    public void AskReview() {
        throw new KDNativeError(31);
    }

    // ------------------------------------------------------------------------

    final Map<String, ProductImpl> m_Products = new HashMap<>();

    // ------------------------------------------------------------------------

    final Map<String, RequestImpl> m_Requests = new HashMap<>();

    /**
     * Read-only view over one config product object. Each getter reads the JSON on every call, and
     * optString/optInt give defaults for absent keys.
     */
    static class ProductImpl extends KDNativeStore.Product {

        ProductImpl(JSONObject item) {
            m_Item = item;
        }

        @Override
        public Object GetNativeObject() {
            return m_Item;
        }

        @Override
        public String GetID() {
            return m_Item.optString("id");
        }

        @Override
        public String GetLocalizedTitle() {
            return m_Item.optString("title");
        }

        @Override
        public String GetLocalizedDescription() {
            return m_Item.optString("description");
        }

        @Override
        public String GetLocalizedPrice() {
            // price_amount is in hundredths of the currency unit. For example, 499 with
            // price_currency "USD" becomes 4.99 and is formatted in the default locale's currency
            // style, such as $4.99. An amount of 0, including an absent key, yields null instead
            // of a price.
            int amount = GetPriceAmount();
            if (amount == 0) {
                return null;
            }

            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            Currency currency = Currency.getInstance(GetCurrencyCode());
            formatter.setCurrency(currency);
            return formatter.format(new BigDecimal(amount).movePointLeft(2));
        }

        @Override
        public String GetIconURL() {
            return m_Item.optString("icon_url");
        }

        @Override
        public String GetCurrencyCode() {
            return m_Item.optString("price_currency");
        }

        int GetPriceAmount() {
            return m_Item.optInt("price_amount");
        }

        final JSONObject m_Item;
    }

    /**
     * Mutable state of one purchase or restore. SetState and SetFailed each overwrite the state
     * and null out the field the other one sets.
     */
    static class RequestImpl extends KDNativeStore.Request {

        RequestImpl(String productId, String orderId) {
            m_productId = productId;
            m_orderId = orderId;
        }

        @Override
        public Object GetNativeObject() {
            return m_result;
        }

        final void SetState(int state, Object data) {
            m_state = state;
            m_result = data;
            m_error = null;
        }

        final void SetFailed(int state, String error) {
            m_state = state;
            m_error = error;
            m_result = null;
        }

        @Override
        public String GetOrderID() {
            return m_orderId;
        }

        @Override
        public String GetProductID() {
            return m_productId;
        }

        @Override
        public String GetReceipt() {
            // receipt is only available for successful (0) or restored (2) requests
            if (m_state == KD_STORE_PURCHASED || m_state == KD_STORE_RESTORED) {
                // Only String results count as receipts; for purchases this is the raw SDK
                // message.
                return m_result instanceof String ? (String) m_result : null;
            }
            return null;
        }

        @Override
        public int GetState() {
            return m_state;
        }

        @Override
        public String GetLocalizedError() {
            return m_error;
        }

        /**
         * Stays at this initial value until handlePayResult or RestorePurchases sets a state.
         */
        private int m_state = KD_STORE_PURCHASING;
        private Object m_result = null;
        private String m_error = null;

        final String m_productId;
        final String m_orderId;
    }

    private final KDNativeStore.Context m_Context;
}

// ----------------------------------------------------------------------------
