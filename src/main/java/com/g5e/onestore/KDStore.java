/*
 * Adapts the PurchaseClient to the store interface. GetProduct is polled and fills m_Products from
 * one details query per id. BeginPurchase and RestorePurchases return a RequestImpl at once and
 * complete it from the client's callback, announcing it through onRequestStateChanged.
 * FinishPurchaseAsync takes such a request back and consumes or acknowledges its purchase,
 * reporting a code through a callback. The app id from the config is used only for the store link.
 */
package com.g5e.onestore;

import androidx.core.util.Consumer;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

/**
 * ONE store IAP implementation
 */
public class KDStore implements KDNativeStore.Provider {
  /**
   * Product ids with a details query in flight, so GetProduct sends at most one query per id.
   */
  final Set<String> m_ProductRequests = new HashSet<>();
  /**
   * An id mapped to null was answered without details; containsKey tells that apart from an id
   * never answered.
   */
  final Map<String, ProductImpl> m_Products = new HashMap<>();

  /**
   * Source of the activity, config, localised strings and the onRequestStateChanged sink.
   */
  private final KDNativeStore.Context m_Context;
  /**
   * ONE store pages are keyed by the app's ONE store id, taken from STORE_CONFIG "APP_ID"; the
   * package name stands in when the config has none.
   */
  private final String m_AppId;
  /**
   * Not final, because Close clears it.
   */
  private PurchaseClient m_Client;

  public KDStore(KDNativeStore.Context context) {
    m_Context = context;

    final String packageName = context.getNative().getActivity().getPackageName();
    final JSONObject config = context.getConfig();
    // Example: a config with APP_ID "X" gives X; with no config, or no such key, the package name
    // is used.
    m_AppId = config != null ? config.optString("APP_ID", packageName) : packageName;

    m_Client = new PurchaseClient(context.getNative().getActivity());
  }

  @Override
  public void Close() {
    // Close must be the last call, since other methods use m_Client without a null check.
    m_Client = null;
  }

  @Override
  public String GetAppLink() {
    // The store link is built from m_AppId alone.
    return "https://onesto.re/" + m_AppId;
  }

  @Override
  public String GetTitle() {
    return "ONE store";
  }

  /**
   * Polled: the first call queries and throws 5, later calls throw 5 until the answer, then return
   * the product or throw 24 for an id the store did not describe.
   */
  @Override
  public KDNativeStore.Product GetProduct(String productId) {
    if (!m_Products.containsKey(productId)) {
      if (!m_ProductRequests.contains(productId)) {
        // Added before the query starts, so the answer's remove always follows this add.
        m_ProductRequests.add(productId);

        m_Client.queryProductDetailsAsync(Collections.singletonList(productId), (result, details) -> {
          // Details are cached under the id the store reports for each item.
          if (result.getResponseCode() == PurchaseClient.RESULT_OK) {
            for (ProductDetail item : details) {
              m_Products.put(item.getProductId(), new ProductImpl(item));
            }
          }
          // A failed or empty answer stores null, so the id throws 24 from now on.
          m_Products.put(productId, m_Products.get(productId));
          // Cleared only after the entry is stored, so from here on the containsKey check alone
          // decides.
          m_ProductRequests.remove(productId);
        });
      }
      throw new KDNativeError(5);
    }

    final KDNativeStore.Product product = m_Products.get(productId);
    if (product == null) {
      throw new KDNativeError(24);
    }

    return product;
  }

  @Override
  public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
    // Returned at once in state -1; the outcome arrives only through onRequestStateChanged.
    final RequestImpl request = new RequestImpl(product.GetID());

    // Paid gives 0, a user cancel 3 with the "purchase_canceled" text, any other code 1.
    m_Client.launchPurchaseFlow(m_Context.getNative().getActivity(), product.GetID(), (result, purchase) -> {
      final int code = result.getResponseCode();
      if (code == PurchaseClient.RESULT_OK) {
        request.SetState(KD_STORE_PURCHASED, purchase, null);
      } else if (code == PurchaseClient.RESULT_USER_CANCELED) {
        request.SetState(KD_STORE_CANCELED, null, m_Context.getString("purchase_canceled"));
      } else {
        // The client's own message text becomes the error for state 1.
        request.SetState(KD_STORE_FAILED, null, result.getMessage());
      }
      // Runs after SetState in every branch, so the completed request is what gets reported.
      m_Context.onRequestStateChanged(request);
    });

    return request;
  }

  @Override
  public void FinishPurchaseAsync(
      KDNativeStore.Request request_, boolean consume, Consumer<Integer> callback) {
    // Holds a purchase only in states 0 and 2; any other request reports 17.
    final PurchaseData purchase = (PurchaseData) request_.GetNativeObject();
    if (purchase == null) {
      callback.accept(17);
      return;
    }

    // Acknowledging keeps the item owned; consuming lets it be bought again.
    final PurchaseClient.Listener<PurchaseData> done = (result, data) ->
        callback.accept(result.getResponseCode() == PurchaseClient.RESULT_OK ? 0 : 29);

    // One listener serves both calls: success gives 0, any other response 29.
    if (consume) {
      m_Client.consumeAsync(purchase, done);
    } else {
      // A non-consumable also needs a store call here, so the callback runs only when the store
      // answers.
      m_Client.acknowledgeAsync(purchase, done);
    }
  }

  @Override
  public KDNativeStore.Request RestorePurchases() {
    // A null product id: this request stands for the restore as a whole.
    final RequestImpl request = new RequestImpl(null);

    // Each owned purchase is reported as its own state-2 request, then the restore request itself.
    m_Client.queryPurchasesAsync((result, purchases) -> {
      if (result.getResponseCode() == PurchaseClient.RESULT_OK) {
        for (PurchaseData purchase : purchases) {
          // A fresh request per owned item, holding its purchase so FinishPurchaseAsync can
          // consume or acknowledge it.
          final RequestImpl owned = new RequestImpl(purchase.getProductId());
          owned.SetState(KD_STORE_RESTORED, purchase, null);
          m_Context.onRequestStateChanged(owned);
        }
        // The summary holds no purchase; finishing it reports 17.
        request.SetState(KD_STORE_RESTORED, null, null);
      } else {
        // On failure only the summary is reported, in state 1, with the client's message.
        request.SetState(KD_STORE_FAILED, null, result.getMessage());
      }
      // Sent after every per-item report, so the summary always arrives last.
      m_Context.onRequestStateChanged(request);
    });

    return request;
  }

  @Override
  public void AskReview() {
    // 31: reviews are not supported for this store.
    throw new KDNativeError(31);
  }

  /**
   * State stays -1 until SetState; a purchase is held only in states 0 and 2, an error text only in
   * 1 and 3.
   */
  static class RequestImpl extends KDNativeStore.Request {
    private int m_state = KD_STORE_PURCHASING;
    private PurchaseData m_data = null;
    private String m_error = null;
    /**
     * Null for the restore summary.
     */
    final String m_productId;

    RequestImpl(final String productId) {
      m_productId = productId;
    }

    @Override
    public Object GetNativeObject() {
      // FinishPurchaseAsync casts this back to PurchaseData; null means there is nothing to
      // finish.
      return m_data;
    }

    /**
     * All three fields are replaced together, so nothing from an earlier state survives.
     */
    final void SetState(int state, final PurchaseData data, final String error) {
      m_state = state;
      m_data = data;
      m_error = error;
    }

    @Override
    public String GetOrderID() {
      return m_data != null ? m_data.getOrderId() : null;
    }

    @Override
    public String GetProductID() {
      return m_productId;
    }

    @Override
    public String GetReceipt() {
      // The receipt is the purchase JSON as the store sent it.
      return m_data != null ? m_data.getOriginalJson() : null;
    }

    @Override
    public int GetState() {
      return m_state;
    }

    @Override
    public String GetLocalizedError() {
      return m_error;
    }
  }

  /**
   * Read-only wrapper of one ProductDetail from the details query; every getter forwards to it.
   */
  static class ProductImpl extends KDNativeStore.Product {
    final ProductDetail m_item;

    ProductImpl(final ProductDetail item) {
      m_item = item;
    }

    @Override
    public Object GetNativeObject() {
      return m_item;
    }

    @Override
    public String GetID() {
      return m_item.getProductId();
    }

    @Override
    public String GetLocalizedTitle() {
      return m_item.getTitle();
    }

    @Override
    public String GetLocalizedPrice() {
      return m_item.getPrice();
    }

    @Override
    public String GetCurrencyCode() {
      return m_item.getPriceCurrencyCode();
    }
  }
}
