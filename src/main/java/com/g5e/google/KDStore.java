/*
 * Implements the native store interface on Google Play Billing. The constructor builds and
 * connects a BillingClient with this object as both connection and purchase listener, and a
 * successful setup runs RestorePurchases. GetProduct polls an asynchronous product query.
 * BeginPurchase returns a request at once and launches the billing flow after checking owned
 * subscriptions. Every purchase result, whether from the flow, a failed launch or a restore query,
 * goes through onPurchasesUpdated onto the UI thread, where it is verified and written into the
 * RequestImpl stored under its product id; FinishPurchaseAsync then acknowledges or consumes that
 * purchase.
 */
package com.g5e.google;

import androidx.core.util.Consumer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASING;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

/**
 * Google Billing API implementation
 */
public class KDStore extends KDStoreBase
    implements BillingClientStateListener, PurchasesUpdatedListener {
  /**
   * Per product id: no key means never queried, a null value means a query in flight, and a
   * BillingResult is an answer GetProduct has not read yet.
   */
  final Map<String, BillingResult> m_ProductRequests = new HashMap<>();
  /**
   * Fetched products; a null value marks an id Play reported as unfetched.
   */
  final Map<String, ProductImpl> m_Products = new HashMap<>();
  /**
   * Requests keyed by product id, so a later purchase of the same id replaces the earlier entry;
   * the restore request sits under the null key.
   */
  final Map<String, RequestImpl> m_Requests = new HashMap<>();

  private BillingClient m_BillingClient;

  public KDStore(KDNativeStore.Context context) throws JSONException {
    super(context);

    // Pending one-time purchases are allowed, and onPurchasesUpdatedImpl skips them until their
    // state is PURCHASED.
    final PendingPurchasesParams params =
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

    m_BillingClient =
        BillingClient.newBuilder(context.getNative().getActivity())
            .enablePendingPurchases(params)
            .enableAutoServiceReconnection()
            .setListener(this)
            .build();

    // The outcome arrives in onBillingSetupFinished.
    m_BillingClient.startConnection(this);
  }

  @Override
  public void Close() {
    m_BillingClient.endConnection();
    m_BillingClient = null;
  }

  @Override
  public KDNativeStore.Product GetProduct(String productId) {
    // Polled like the Amazon store: the first call queries and throws 5, the next call turns a
    // stored failure into its error, and an id that Play lists as unfetched into 24. A stored
    // success with neither throws 5, and the call after that queries again.
    if (!m_Products.containsKey(productId)) {
      final BillingResult lastResult = m_ProductRequests.get(productId);

      if (lastResult != null) {
        m_ProductRequests.remove(productId);
        final int error = getResponseErr(lastResult.getResponseCode());
        if (error != 0) {
          throw new KDNativeError(error);
        }

      } else if (!m_ProductRequests.containsKey(productId)) {
        final QueryProductDetailsParams.Product.Builder productsBuilder =
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(guessSkuType(productId));

        final QueryProductDetailsParams.Builder builder =
            QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(productsBuilder.build()));

        // The null placeholder marks the query as in flight, so polls before the callback neither
        // query again nor read a result.
        m_ProductRequests.put(productId, null);

        m_BillingClient.queryProductDetailsAsync(builder.build(), (billingResult, details) -> {
          m_ProductRequests.put(productId, billingResult);
          // Products are stored along with the result, and since m_Products is checked first, a
          // found id is returned on the next poll.
          for (ProductDetails prodInfo : details.getProductDetailsList()) {
            m_Products.put(prodInfo.getProductId(), new ProductImpl(prodInfo));
          }
          for (UnfetchedProduct unfetched : details.getUnfetchedProductList()) {
            m_Products.put(unfetched.getProductId(), null);
          }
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
    // The cast needs a product that came from this store's GetProduct.
    final ProductDetails productDetails = (ProductDetails) product.GetNativeObject();
    final BillingFlowParams.ProductDetailsParams.Builder productDetailsBuilder =
        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

    // A subscription is bought through its first offer, whose price GetLocalizedPrice shows.
    if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
      productDetailsBuilder.setOfferToken(
          Objects.requireNonNull(productDetails.getSubscriptionOfferDetails()).get(0).getOfferToken());
    }

    BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsBuilder.build();

    final BillingFlowParams.Builder paramsBuilder =
        BillingFlowParams.newBuilder().setProductDetailsParamsList(
            Collections.singletonList(productDetailsParams));

    // Owned subscriptions are looked up for every purchase, one-time products included, and the
    // flow is launched only inside that callback.
    QueryPurchasesParams queryPurchasesParams =
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

    m_BillingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
      ArrayList<String> subsUpgradeDowngradeSkus = findStringGroup(m_SubscriptionGroups, product.GetID());

      if (subsUpgradeDowngradeSkus != null) {
        // The first owned subscription in the same group, other than the one being bought,
        // supplies the old token; e.g. in a group of silver and gold, owning silver and buying
        // gold passes silver's token.
        for (Purchase p : purchases) {
          String currentSku = p.getProducts().get(0);
          if (currentSku.equals(product.GetID()) || !subsUpgradeDowngradeSkus.contains(currentSku)) {
            continue;
          }

          final BillingFlowParams.SubscriptionUpdateParams.Builder updateParams =
              BillingFlowParams.SubscriptionUpdateParams.newBuilder();
          updateParams.setOldPurchaseToken(p.getPurchaseToken());
          paramsBuilder.setSubscriptionUpdateParams(updateParams.build());
          break;
        }
      }

      final BillingResult result =
          m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), paramsBuilder.build());

      // A failed launch is passed on as an update with no purchases, which settles every request
      // still in KD_STORE_PURCHASING.
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        onPurchasesUpdated(result, null);
      }
    });

    // Stored and returned before the subscription query answers, so the request exists when the
    // flow's result arrives.
    final RequestImpl request = new RequestImpl(product.GetID());
    m_Requests.put(product.GetID(), request);
    return request;
  }

  @Override
  public void FinishPurchaseAsync(
      KDNativeStore.Request request_, boolean consume, Consumer<Integer> callback) {
    // The native object is a Purchase only after a SetState call that carried one; otherwise the
    // call ends with 17.
    final Purchase purchase = (Purchase) request_.GetNativeObject();
    if (purchase == null) {
      callback.accept(17);
      return;
    }

    // Acknowledging keeps the item owned, while consuming lets it be bought again; both report
    // getResponseErr of the result, where GetProduct treats 0 as no error.
    if (!consume) {
      final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
          .setPurchaseToken(purchase.getPurchaseToken())
          .build();

      m_BillingClient.acknowledgePurchase(
          params, result -> callback.accept(getResponseErr(result.getResponseCode())));

    } else {
      final ConsumeParams params =
          ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
      m_BillingClient.consumeAsync(params, (result, purchaseToken) -> {
        callback.accept(getResponseErr(result.getResponseCode()));
      });
    }
  }

  @Override
  public KDNativeStore.Request RestorePurchases() {
    final RequestImpl request = new RequestImpl(null);

    final QueryPurchasesParams paramsSubs =
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

    // Subscriptions are processed before inapp purchases; a failed subscription query is skipped,
    // while only a failed inapp query fails the request.
    m_BillingClient.queryPurchasesAsync(paramsSubs, (subsResult, subsPurchases) -> {
      if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        onPurchasesUpdated(subsResult, subsPurchases);
      }

      final QueryPurchasesParams paramsInapp =
          QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

      m_BillingClient.queryPurchasesAsync(paramsInapp, (inappResult, inappPurchases) -> {
        final int status = inappResult.getResponseCode();
        if (status == BillingClient.BillingResponseCode.OK) {
          onPurchasesUpdated(inappResult, inappPurchases);

          // The cast picks the String overload of SetState, since a bare null would match both.
          request.SetState(KD_STORE_RESTORED, (String) null);

        } else {
          request.SetState(KD_STORE_FAILED, getResponseDesc(status));
        }

        m_Context.onRequestStateChanged(request);
      });
    });

    // Under the null key a second restore replaces the first, and while it waits, an error update
    // in onPurchasesUpdatedImpl also settles it.
    m_Requests.put(null, request);
    return request;
  }

  @Override
  public void onBillingSetupFinished(BillingResult result) {
    // A failed setup skips the restore on launch.
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      return;
    }

    // Restore purchases on launch
    m_Context.getNative().getActivity().runOnUiThread(() -> {
      // Exceptions are printed rather than thrown on the UI thread.
      try {
        RestorePurchases();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    });
  }

  @Override
  public void onBillingServiceDisconnected() {}

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Handling always runs on the UI thread, whichever thread calls this.
    m_Context.getNative().getActivity().runOnUiThread(() -> {
      onPurchasesUpdatedImpl(result, purchases);
    });
  }

  private void onPurchasesUpdatedImpl(BillingResult result, List<Purchase> purchases) {
    final int responseCode = result.getResponseCode();

    if (responseCode == BillingClient.BillingResponseCode.OK) {
      if (purchases == null) {
        return;
      }

      for (Purchase purchase : purchases) {
        // Only the first product id of each purchase is used as the key; purchases not yet
        // PURCHASED, such as pending ones, are skipped.
        final String sku = purchase.getProducts().get(0);
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
          continue;
        }

        RequestImpl request = m_Requests.get(sku);

        // A purchase with no stored request, such as one found by a restore, gets a new request
        // already in state 2.
        if (request == null) {
          // No request was started for this product, so create one
          request = new RequestImpl(sku);
          request.SetState(2, purchase);
          m_Requests.put(sku, request);
        }

        try {
          // Any exception from the verification moves the request to state 1 with the exception's
          // message.
          verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());

          // A request still in state -1 becomes 0 and any other becomes 2, so one created just
          // above stays 2.
          if (request.GetState() == -1) {
            request.SetState(0, purchase);
          } else {
            request.SetState(2, purchase);
          }
        } catch (Throwable e) {
          e.printStackTrace();
          request.SetState(1, e.getLocalizedMessage());
        }

        m_Context.onRequestStateChanged(request);
      }

    } else {
      // Errors happened
      for (RequestImpl request : m_Requests.values()) {
        // Only requests still in KD_STORE_PURCHASING are settled, so finished requests keep their
        // result.
        if (request.GetState() != KD_STORE_PURCHASING) {
          continue;
        }

        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
          request.SetState(KD_STORE_CANCELED, getResponseDesc(responseCode));
        } else {
          request.SetState(KD_STORE_FAILED, getResponseDesc(responseCode));
        }
        m_Context.onRequestStateChanged(request);
      }
    }
  }

  /**
   * Holds either a Purchase or an error text, never both, since each SetState overload clears the
   * other.
   */
  static class RequestImpl extends KDNativeStore.Request {
    private Purchase m_data;
    private int m_state = KD_STORE_PURCHASING;
    private String m_error = null;
    final String m_productId;

    RequestImpl(final String productId) {
      m_productId = productId;
    }

    @Override
    public Object GetNativeObject() {
      return m_data;
    }

    final void SetState(int state, final String error) {
      m_state = state;
      m_error = error;
      m_data = null;
    }

    final void SetState(int state, final Purchase data) {
      m_state = state;
      m_error = null;
      m_data = data;
    }

    /**
     * GetOrderID, GetReceipt and GetQuantity read the stored Purchase, so they need a request that
     * holds one.
     */
    @Override
    public String GetOrderID() {
      return m_data.getOrderId();
    }

    @Override
    public String GetProductID() {
      return m_productId;
    }

    @Override
    public String GetReceipt() {
      return m_data.getOriginalJson();
    }

    @Override
    public int GetState() {
      return m_state;
    }

    @Override
    public String GetLocalizedError() {
      return m_error;
    }

    @Override
    public int GetQuantity() {
      return m_data.getQuantity();
    }
  }

  static class ProductImpl extends KDNativeStore.Product {
    final ProductDetails m_item;

    ProductImpl(final ProductDetails item) {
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
    public String GetLocalizedDescription() {
      return m_item.getDescription();
    }

    @Override
    public String GetLocalizedPrice() {
      // Subscriptions show the first pricing phase of the first offer, the same offer
      // BeginPurchase buys; a missing offer list makes requireNonNull throw.
      if (m_item.getProductType().equals(BillingClient.ProductType.SUBS)) {
        return Objects.requireNonNull(m_item.getSubscriptionOfferDetails())
            .get(0)
            .getPricingPhases()
            .getPricingPhaseList()
            .get(0)
            .getFormattedPrice();

      } else {
        return Objects.requireNonNull(m_item.getOneTimePurchaseOfferDetails()).getFormattedPrice();
      }
    }

    @Override
    public String GetCurrencyCode() {
      // The currency comes from the same offer and phase as GetLocalizedPrice.
      if (m_item.getProductType().equals(BillingClient.ProductType.SUBS)) {
        return Objects.requireNonNull(m_item.getSubscriptionOfferDetails())
            .get(0)
            .getPricingPhases()
            .getPricingPhaseList()
            .get(0)
            .getPriceCurrencyCode();

      } else {
        return Objects.requireNonNull(m_item.getOneTimePurchaseOfferDetails())
            .getPriceCurrencyCode();
      }
    }
  }
}
