/*
 * Wraps one store provider, chosen at runtime by the class passed to the constructor, and exposes
 * it through methods that native code calls. The constructor first reads an optional JSON config
 * from the app manifest metadata under the package name plus ".STORE_CONFIG". It then builds the
 * provider through its public constructor that takes a Context. The provider reads services and
 * config through that Context and reports request state changes back through it. State changes and
 * purchase-finish results are passed to native methods on the activity's UI thread. Every public
 * call after the constructor forwards to the provider.
 */
package com.g5e;

import android.util.Log;

import androidx.core.util.Consumer;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class KDNativeStore
{
    /**
     * Subclasses override only the getters their store supports. The rest report null, or 0 for
     * the reward amount.
     */
    public static abstract class Product {
        long m_NativeHandle;
        public String GetID() { return null; }
        public String GetLocalizedTitle() { return null; }
        public String GetLocalizedDescription() { return null; }
        public String GetLocalizedPrice() { return null; }
        public int GetRewardAmount() { return 0; }
        public String GetCurrencyCode() { return null; }
        public String GetIconURL() { return null; }
        public Object GetNativeObject() { return null; }
    };
    /**
     * A request that does not override GetState reports KD_STORE_PURCHASING, and one that does not
     * override GetQuantity reports 1.
     */
    public static abstract class Request {
        long m_NativeHandle;
        public static final int KD_STORE_PURCHASING = -1;
        public static final int KD_STORE_PURCHASED  = 0;
        public static final int KD_STORE_FAILED     = 1;
        public static final int KD_STORE_RESTORED   = 2;
        public static final int KD_STORE_CANCELED   = 3;
        public int GetState() { return KD_STORE_PURCHASING; };
        public String GetProductID() { return null; };
        public int GetQuantity() { return 1; }
        public String GetReceipt() { return null; };
        public String GetOrderID() throws JSONException { return null; };
        public String GetLocalizedError() { return null; }
        public Object GetNativeObject() { return null; }
    };
    /**
     * Implementations need a public constructor taking a single Context, because the store creates
     * them by reflection.
     */
    public interface Provider {
        void Close();
        String GetAppLink();
        String GetTitle();
        Product GetProduct(String barcode);
        Request BeginPurchase(Product product);
        void FinishPurchaseAsync(Request request, boolean isPurchased, Consumer<Integer> done);
        Request RestorePurchases();
        void AskReview();
    };
    public interface Context {
        KDNativeContext getNative();
        String getString(String key);
        String getEnv(String name);
        JSONObject getConfig();
        void onRequestStateChanged(Request request);
    }
    protected KDNativeContext m_NativeContext;
    protected long m_NativeHandle;
    protected Provider m_Provider;
    protected JSONObject m_Config;

    /**
     * The callbacks given to the provider. They read this store's fields at call time, so
     * getConfig sees the config parsed in the constructor.
     */
    protected final Context m_ProviderContext = new Context() {
        @Override public KDNativeContext getNative() {
            return m_NativeContext;
        }
        @Override public String getString(String key) {
            return KDUtils.getLocalized(key);
        }
        @Override public String getEnv(String name) {
            try {
                // requireNonNull turns a missing value into an exception, so a missing variable
                // and a failing lookup are both logged and returned as null.
                return Objects.requireNonNull(KDUtils.getEnvironment(name));
            } catch (Throwable t) {
                Log.e("KDStoreImpl", "getEnv('" + name + "') failed: " + t.getMessage());
                return null;
            }
        }
        @Override public JSONObject getConfig() {
            return m_Config;
        }
        @Override public void onRequestStateChanged(Request request) {
            // Provider callbacks may come from any thread, so the native notification is posted to
            // the activity's UI thread.
            m_NativeContext.getActivity().runOnUiThread(() -> {
                OnRequestStateChanged(request);
            });
        }
    };

    /**
     * The config is parsed before the provider is created, so a provider can call getConfig from
     * its own constructor. If type does not implement Provider or lacks a Context constructor, the
     * reflection or cast exception propagates to the caller.
     */
    KDNativeStore(KDNativeContext native_context, long native_handle, Class<?> type) throws Exception {
        m_NativeContext = native_context;
        m_NativeHandle = native_handle;
        System.out.println("[KDStoreImpl] creating provider: " + type);
        String config = KDUtils.getMetaDataString(m_NativeContext.getActivity(), m_NativeContext.getActivity().getPackageName() + ".STORE_CONFIG");
        if (config != null) {
            try {
                m_Config = new JSONObject(config);
                System.out.println("[KDStoreImpl] found config: " + m_Config);
            } catch (JSONException ignored) {}
        }
        m_Provider = (Provider) type.getConstructor(Context.class).newInstance(m_ProviderContext);
    }
    native void OnFinishCallback(long handle, int state);
    native void OnRequestStateChanged(Request request);
    /**
     * Close must be the last call, because every other method dereferences m_Provider, which is
     * now null.
     */
    public void Close() {
        m_Provider.Close();
        m_Provider = null;
        m_NativeHandle = 0;
    }
    public String GetAppLink() {
        return m_Provider.GetAppLink();
    }
    public String GetTitle() {
        return m_Provider.GetTitle();
    }
    public Product GetProduct(String barcode) {
        return m_Provider.GetProduct(barcode);
    }
    public Request BeginPurchase(Product product) {
        return m_Provider.BeginPurchase(product);
    }
    /**
     * callback is an opaque native value. It is handed back unchanged, together with the
     * provider's integer result, once the provider calls done, always on the UI thread.
     */
    public void FinishPurchaseAsync(Request request, boolean isPurchased, long callback) {
        m_Provider.FinishPurchaseAsync(request, isPurchased, (result) -> {
            m_NativeContext.getActivity().runOnUiThread(() -> {
                OnFinishCallback(callback, result);
            });
        });
    }
    public Request RestorePurchases() {
        return m_Provider.RestorePurchases();
    }
    public void AskReview() {
        m_Provider.AskReview();
    }
}
