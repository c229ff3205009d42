/*
 * Connects the native store interface to the Amazon Appstore in-app purchasing service. Calls into
 * PurchasingService start the work, and the answers come back through the listener methods on this
 * same object. Those methods fill m_Products and update the RequestImpl stored under each
 * RequestId in m_Requests. Product lookups are polled: GetProduct throws until
 * onProductDataResponse has stored an answer. Purchase and restore requests are returned at once
 * and reported later through context.onRequestStateChanged, carrying the receipt JSON from
 * receiptToString for FinishPurchaseAsync to read back.
 */
package com.g5e.amazon;

import androidx.core.util.Consumer;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

/**
 * Amazon Appstore API implementation
 */
public class KDStore implements PurchasingListener, KDNativeStore.Provider {
  /**
   * Skus whose product data was requested but not yet answered, so repeated GetProduct polls send
   * only one request.
   */
  final Set<String> m_ProductRequests = new HashSet<>();
  /**
   * Answered skus; an unavailable sku is stored with a null value, which GetProduct tells apart
   * from an absent key.
   */
  final Map<String, ProductImpl> m_Products = new HashMap<>();
  /**
   * Open requests keyed by the RequestId Amazon returned, so each listener callback finds the
   * object handed to the caller.
   */
  final Map<RequestId, RequestImpl> m_Requests = new HashMap<>();
  private final KDNativeStore.Context context;

  public KDStore(final KDNativeStore.Context context) {
    this.context = context;

    // Registers this object for the purchasing callbacks that every other method here depends on.
    PurchasingService.registerListener(context.getNative().getActivity(), this);
  }

  @Override
  public void Close() {}

  @Override
  public String GetAppLink() {
    // Deep link to Amazon store page
    return "http://www.amazon.com/gp/mas/dl/android?p="
        + context.getNative().getActivity().getPackageName();
  }

  @Override
  public String GetTitle() {
    return "Amazon Appstore";
  }

  @Override
  public KDNativeStore.Product GetProduct(String productId) {
    // An unknown sku sends one getProductData request and throws 5, a sku still awaiting its
    // answer throws 5 again without a new request, and an answered sku falls through.
    if (!m_Products.containsKey(productId)) {
      if (!m_ProductRequests.contains(productId)) {
        final Set<String> skus = new HashSet<>();
        skus.add(productId);
        PurchasingService.getProductData(skus);
        m_ProductRequests.add(productId);
      }
      throw new KDNativeError(5);
    }

    final KDNativeStore.Product product = m_Products.get(productId);
    // A null entry is a sku Amazon listed as unavailable, so every later call throws 24.
    if (product == null) {
      throw new KDNativeError(24);
    }

    return product;
  }

  @Override
  public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
    // The returned RequestId keys the request so onPurchaseResponse updates this same object,
    // which starts in KD_STORE_PURCHASING.
    final RequestId requestId = PurchasingService.purchase(product.GetID());

    final RequestImpl request = new RequestImpl(product.GetID());
    m_Requests.put(requestId, request);
    return request;
  }

  @Override
  public void FinishPurchaseAsync(
      KDNativeStore.Request request_, boolean consume, Consumer<Integer> callback) {
    // GetReceipt is non-null only for a purchased or restored request, where it holds the JSON
    // from receiptToString; anything else ends with 17.
    final String receipt = request_.GetReceipt();
    if (receipt == null) {
      callback.accept(17);
      return;
    }
    try {
      // Only the receiptId field of that JSON is reported as fulfilled, whatever the consume flag
      // says; any exception, such as a receipt that is not JSON, ends with 29.
      PurchasingService.notifyFulfillment(
        new JSONObject(receipt).optString("receiptId", null),
        FulfillmentResult.FULFILLED);
      callback.accept(0);
    } catch (Throwable e) {
      e.printStackTrace();
      callback.accept(29);
    }
  }

  @Override
  public KDNativeStore.Request RestorePurchases() {
    final RequestId requestId = PurchasingService.getPurchaseUpdates(true);

    // This request has no product id; each restored receipt is reported as its own request and
    // this one is settled after the last page.
    final RequestImpl request = new RequestImpl(null);
    m_Requests.put(requestId, request);
    return request;
  }

  @Override
  public void AskReview() {
    // Always fails with 31, so no review prompt is offered through this store.
    throw new KDNativeError(31);
  }

  @Override
  public void onUserDataResponse(UserDataResponse response) {}

  @Override
  public void onProductDataResponse(ProductDataResponse response) {
    final Map<String, Product> products = response.getProductData();

    for (Map.Entry<String, Product> p : products.entrySet()) {
      final String productId = p.getKey();
      m_Products.put(productId, new ProductImpl(p.getValue()));
      m_ProductRequests.remove(productId);
    }

    // Unavailable skus also leave the pending set, so polling ends with 24 instead of throwing 5
    // forever.
    for (String unavailableSku : response.getUnavailableSkus()) {
      m_Products.put(unavailableSku, null);
      m_ProductRequests.remove(unavailableSku);
    }
  }

  private String receiptToString(Receipt receipt, UserData userData) {
    if (receipt == null) {
      return null;
    }

    // The sandbox value is a bare true or false; e.g. user u1, sku gems and receipt r1 outside
    // sandbox give
    // {"iapVersion":"2.0","sandbox":false,"userId":"u1","productId":"gems","receiptId":"r1"}.
    return String.format(
      "{\"iapVersion\":\"2.0\",\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"receiptId\":\"%s\"}",
      "SANDBOX".equals(com.amazon.device.drm.LicensingService.getAppstoreSDKMode()), userData.getUserId(), receipt.getSku(), receipt.getReceiptId());
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse response) {
    final RequestId requestId = response.getRequestId();

    // A response for an id this object never issued gets a fresh request named after the receipt's
    // sku.
    if (!m_Requests.containsKey(requestId)) {
      m_Requests.put(requestId, new RequestImpl(response.getReceipt().getSku()));
    }

    final RequestImpl request = m_Requests.get(requestId);
    // Kept so that no notification is sent when the response leaves the state unchanged.
    final int oldState = request.GetState();

    // Success stores the receipt JSON in the error slot, which GetReceipt returns for purchased
    // requests; ALREADY_PURCHASED fails with a fixed text; FAILED and every other status count as
    // canceled.
    switch (response.getRequestStatus()) {
      case SUCCESSFUL:
        request.SetState(
            KD_STORE_PURCHASED,
            receiptToString(response.getReceipt(), response.getUserData()));
        break;
      case ALREADY_PURCHASED:
        request.SetState(
            KD_STORE_FAILED, "Failure to purchase since item is already owned");
        break;
      case FAILED:
      default:
        request.SetState(KD_STORE_CANCELED, context.getString("purchase_canceled"));
        break;
    }

    if (oldState != request.GetState()) {
      context.onRequestStateChanged(request);
    }
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    final RequestId requestId = response.getRequestId();

    if (!m_Requests.containsKey(requestId)) {
      m_Requests.put(requestId, new RequestImpl(null));
    }

    final RequestImpl request = m_Requests.get(requestId);

    switch (response.getRequestStatus()) {
      case SUCCESSFUL:
        for (Receipt receipt : response.getReceipts()) {
          if (receipt.isCanceled()) {
            continue;
          }

          final RequestImpl restored = new RequestImpl(receipt.getSku());
          restored.SetState(
              KD_STORE_RESTORED,
              receiptToString(receipt, response.getUserData()));
          context.onRequestStateChanged(restored);
        }

        // With more pages to come, the same request is moved to the RequestId of the next page's
        // query so that response finds it; only the last page marks it restored.
        if (response.hasMore()) {
          m_Requests.remove(requestId);
          m_Requests.put(PurchasingService.getPurchaseUpdates(false), request);
        } else {
          request.SetState(KD_STORE_RESTORED, null);
        }
        break;
      case FAILED:
      default:
        request.SetState(KD_STORE_CANCELED, context.getString("purchase_canceled"));
        break;
    }

    // A package ending in .amzn.full also reports a restored product named after it, e.g.
    // com.example.amzn.full gives com.example.amzn.full.unlock, once per page.
    if (context.getNative().getActivity().getPackageName().endsWith(".amzn.full")) {
      final RequestImpl unlock = new RequestImpl(
          context.getNative().getActivity().getPackageName() + ".unlock");
      unlock.SetState(KD_STORE_RESTORED, null);
      context.onRequestStateChanged(unlock);
    }

    // Sent for every page, so before the last page the caller sees the request with its state
    // unchanged.
    context.onRequestStateChanged(request);
  }

  /**
   * m_error plays two roles: the receipt JSON in the purchased and restored states, and the
   * message in the failed and canceled states.
   */
  static class RequestImpl extends KDNativeStore.Request {
    private int m_state = KD_STORE_PURCHASING;
    private String m_error = null;
    final String m_productId;

    RequestImpl(final String productId) {
      m_productId = productId;
    }

    @Override
    public Object GetNativeObject() {
      // The same as GetLocalizedError
      return m_error;
    }

    final void SetState(int state, final String error) {
      m_state = state;
      m_error = error;
    }

    @Override
    public String GetOrderID() throws JSONException {
      // Parses receiptId back out of the receipt JSON, so it needs a purchased or restored
      // request.
      return new JSONObject(GetReceipt()).getString("receiptId");
    }

    @Override
    public String GetProductID() {
      return m_productId;
    }

    @Override
    public String GetReceipt() {
      if (m_state != KD_STORE_PURCHASED &&
          m_state != KD_STORE_RESTORED) {
        return null;
      }
      return m_error;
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

  static class ProductImpl extends KDNativeStore.Product {
    final Product m_item;

    ProductImpl(final Product item) {
      m_item = item;
    }

    @Override
    public Object GetNativeObject() {
      return m_item;
    }

    @Override
    public String GetID() {
      return m_item.getSku();
    }

    @Override
    public String GetLocalizedTitle() {
      return m_item.getTitle();
    }

    @Override
    public String GetLocalizedDescription() {
      return m_item.getDescription();
    }

    @Override
    public String GetLocalizedPrice() {
      return m_item.getPrice();
    }

    @Override
    public String GetIconURL() {
      return m_item.getSmallIconUrl();
    }

    @Override
    public int GetRewardAmount() {
      final CoinsReward coinsReward = m_item.getCoinsReward();
      // A product without a coins reward gives 0.
      return coinsReward != null ? coinsReward.getAmount() : 0;
    }

    @Override
    public String GetCurrencyCode() {
      return null;
    }
  }
}
