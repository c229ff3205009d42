/*
 * Adapts the IapHelper to the store interface. GetProduct is polled and caches the answer of one
 * details query per item id in m_Products. BeginPurchase and RestorePurchases return a RequestImpl
 * at once, fill it from the helper's callback, and pass it to onRequestStateChanged.
 * FinishPurchaseAsync consumes a purchase when asked and reports a code through its callback.
 * Close drops the helper.
 */
package com.g5e.samsung;

import androidx.core.util.Consumer;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

/**
 * Samsung Galaxy Store IAP implementation
 */
public class KDStore implements KDNativeStore.Provider {
  /**
   * Item ids with a details query in flight, so GetProduct sends at most one query per id until
   * its answer arrives.
   */
  final Set<String> m_ProductRequests = new HashSet<>();
  /**
   * An id mapped to null was answered without details; containsKey tells that apart from an id
   * never answered.
   */
  final Map<String, ProductImpl> m_Products = new HashMap<>();
  /**
   * Gives the activity, localised strings and the onRequestStateChanged sink.
   */
  private final KDNativeStore.Context context;
  /**
   * Cleared by Close; every other method uses it without a check, so Close comes last.
   */
  private IapHelper m_Helper;

  public KDStore(final KDNativeStore.Context context) {
    this.context = context;

    m_Helper = IapHelper.getInstance(context.getNative().getActivity());
  }

  @Override
  public void Close() {
    m_Helper = null;
  }

  @Override
  public String GetAppLink() {
    // Galaxy Store detail page
    return "https://galaxystore.samsung.com/detail/"
        + context.getNative().getActivity().getPackageName();
  }

  @Override
  public String GetTitle() {
    return "Galaxy Store";
  }

  /**
   * Meant to be polled: the first call starts a query and throws 5, later calls keep throwing 5
   * until the answer, then return the product or throw 24 for an unknown id.
   */
  @Override
  public KDNativeStore.Product GetProduct(String productId) {
    if (!m_Products.containsKey(productId)) {
      if (!m_ProductRequests.contains(productId)) {
        // The answer may come later; until it does, every call for this id ends in error 5.
        m_Helper.getProductsDetails(productId, (error, products) -> {
          if (error.getErrorCode() == IapHelper.IAP_ERROR_NONE) {
            for (ProductVo item : products) {
              // Products are cached under the item id the store reports.
              m_Products.put(item.getItemId(), new ProductImpl(item));
            }
          }
          // A failed or empty answer stores null so later calls throw 24 without querying again.
          m_Products.put(productId, m_Products.get(productId));
          // Removed only after the entry is in place, so no call in between can query again.
          m_ProductRequests.remove(productId);
        });
        m_ProductRequests.add(productId);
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
    // Returned in state -1; the outcome is known only from onRequestStateChanged.
    final RequestImpl request = new RequestImpl(product.GetID());

    m_Helper.startPayment(context.getNative().getActivity(), product.GetID(), (error, purchase) -> {
      // Paid gives state 0, a user cancel state 3 with the localised "purchase_canceled" text, and
      // any other error state 1 with the helper's error string.
      switch (error.getErrorCode()) {
        case IapHelper.IAP_ERROR_NONE:
          request.SetState(KD_STORE_PURCHASED, purchase, null);
          break;
        case IapHelper.IAP_PAYMENT_IS_CANCELED:
          request.SetState(KD_STORE_CANCELED, null, context.getString("purchase_canceled"));
          break;
        default:
          request.SetState(KD_STORE_FAILED, null, error.getErrorString());
          break;
      }
      // Runs after SetState for every branch of the switch, so each answer is reported.
      context.onRequestStateChanged(request);
    });

    return request;
  }

  @Override
  public void FinishPurchaseAsync(
      KDNativeStore.Request request_, boolean consume, Consumer<Integer> callback) {
    // A purchase exists only in states 0 and 2; any other state reports 17.
    final PurchaseVo purchase = (PurchaseVo) request_.GetNativeObject();
    if (purchase == null) {
      callback.accept(17);
      return;
    }

    // Non-consumable items need no call: they stay owned.
    if (!consume) {
      callback.accept(0);
      return;
    }

    // Consumed by purchase id; success gives 0, any other error 29, once the helper answers.
    m_Helper.consumePurchasedItems(purchase.getPurchaseId(), (error, purchaseId) ->
        callback.accept(error.getErrorCode() == IapHelper.IAP_ERROR_NONE ? 0 : 29));
  }

  @Override
  public KDNativeStore.Request RestorePurchases() {
    // Null product id: this request stands for the whole restore, not one item.
    final RequestImpl request = new RequestImpl(null);

    m_Helper.getOwnedList((error, purchases) -> {
      if (error.getErrorCode() == IapHelper.IAP_ERROR_NONE) {
        // Each owned item is reported as its own state-2 request, apart from the restore request.
        for (PurchaseVo purchase : purchases) {
          // Each fresh request carries its purchase, so it can be passed to FinishPurchaseAsync.
          final RequestImpl owned = new RequestImpl(purchase.getItemId());
          owned.SetState(KD_STORE_RESTORED, purchase, null);
          context.onRequestStateChanged(owned);
        }
        // The summary carries no purchase; finishing it reports 17.
        request.SetState(KD_STORE_RESTORED, null, null);
      } else {
        // On failure no per-item requests are sent, only the summary in state 1.
        request.SetState(KD_STORE_FAILED, null, error.getErrorString());
      }
      // Always after the per-item reports, so the summary comes last.
      context.onRequestStateChanged(request);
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
    private PurchaseVo m_data = null;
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
      // FinishPurchaseAsync casts this back to PurchaseVo; null means there is nothing to finish.
      return m_data;
    }

    /**
     * All three fields are replaced together, so no data or text of an earlier state remains.
     */
    final void SetState(int state, final PurchaseVo data, final String error) {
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
      // The purchase as the helper's JSON string; null unless the request holds a purchase.
      return m_data != null ? m_data.getJsonString() : null;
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
   * Read-only wrapper of one ProductVo from getProductsDetails; every getter forwards to it.
   */
  static class ProductImpl extends KDNativeStore.Product {
    final ProductVo m_item;

    ProductImpl(final ProductVo item) {
      m_item = item;
    }

    @Override
    public Object GetNativeObject() {
      return m_item;
    }

    @Override
    public String GetID() {
      return m_item.getItemId();
    }

    @Override
    public String GetLocalizedTitle() {
      return m_item.getItemName();
    }

    @Override
    public String GetLocalizedDescription() {
      return m_item.getItemDesc();
    }

    @Override
    public String GetLocalizedPrice() {
      return m_item.getItemPriceString();
    }

    @Override
    public String GetCurrencyCode() {
      return m_item.getCurrencyCode();
    }
  }
}
