// Stand-in for the RuStore pay SDK (not served by any registry): availability, purchase,
// two-step confirmation and the purchase list, over RuStorePayClient's static state.
package ru.rustore.sdk.pay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.pay.model.InvoiceId;
import ru.rustore.sdk.pay.model.OrderId;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductPurchase;
import ru.rustore.sdk.pay.model.ProductPurchaseParams;
import ru.rustore.sdk.pay.model.ProductPurchaseResult;
import ru.rustore.sdk.pay.model.ProductPurchaseStatus;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult;
import ru.rustore.sdk.pay.model.PurchaseId;
import ru.rustore.sdk.pay.model.PurchaseType;
import ru.rustore.sdk.pay.model.RuStorePaymentException;
import ru.rustore.sdk.pay.model.SdkTheme;

/**
 * Answers from RuStorePayClient's static flags and lists instead of the store: the real SDK shows
 * a payment sheet and talks to RuStore servers, while here no sheet appears, the theme and
 * developerPayload arguments are ignored, and a purchase succeeds only for a listed product while
 * paying is set. confirmTwoStepPurchase then turns a PAID two-step entry into CONFIRMED, and
 * getPurchases filters by exact product type and status.
 */
public final class PurchaseInteractor {
    PurchaseInteractor() {}

    public Task<PurchaseAvailabilityResult> getPurchaseAvailability() {
        if (RuStorePayClient.available)
            return Task.<PurchaseAvailabilityResult>success(new PurchaseAvailabilityResult.Available());
        return Task.<PurchaseAvailabilityResult>success(new PurchaseAvailabilityResult.Unavailable(
                new RuStorePaymentException("RuStore payments are not available")));
    }

    /**
     * Fails for a product not in the catalogue, is cancelled unless RuStorePayClient.paying, and
     * otherwise records a sandbox purchase: PAID when two-step, CONFIRMED when one-step.
     */
    public Task<ProductPurchaseResult> purchase(ProductPurchaseParams params, PreferredPurchaseType preferredType,
                                                SdkTheme theme, String developerPayload) {
        Product product = null;
        synchronized (RuStorePayClient.products) {
            for (Product p : RuStorePayClient.products)
                if (p.getProductId().getValue().equals(params.getProductId().getValue()))
                    product = p;
        }
        if (product == null)
            return Task.failure(new RuStorePaymentException("Product not found: " + params.getProductId()));
        if (!RuStorePayClient.paying)
            return Task.failure(new RuStorePaymentException.ProductPurchaseCancelled());

        boolean twoStep = preferredType == PreferredPurchaseType.TWO_STEP;
        PurchaseType type = twoStep ? PurchaseType.TWO_STEP : PurchaseType.ONE_STEP;
        OrderId orderId = params.getOrderId() != null ? params.getOrderId() : new OrderId(UUID.randomUUID().toString());
        PurchaseId purchaseId = new PurchaseId(UUID.randomUUID().toString());
        InvoiceId invoiceId = new InvoiceId(UUID.randomUUID().toString());

        RuStorePayClient.purchases.add(new ProductPurchase(purchaseId, product.getProductId(), product.getType(),
                orderId, invoiceId, type, twoStep ? ProductPurchaseStatus.PAID : ProductPurchaseStatus.CONFIRMED, true));
        return Task.success(new ProductPurchaseResult(orderId, purchaseId, product.getProductId(), invoiceId, type, true));
    }

    /** Moves a PAID two-step purchase to CONFIRMED; fails when there is none with that id. */
    public Task<Void> confirmTwoStepPurchase(PurchaseId purchaseId, String developerPayload) {
        synchronized (RuStorePayClient.purchases) {
            for (int i = 0; i < RuStorePayClient.purchases.size(); ++i) {
                ProductPurchase p = RuStorePayClient.purchases.get(i);
                if (p.getPurchaseId().getValue().equals(purchaseId.getValue())
                        && p.getPurchaseType() == PurchaseType.TWO_STEP
                        && p.getStatus() == ProductPurchaseStatus.PAID) {
                    RuStorePayClient.purchases.set(i, p.withStatus(ProductPurchaseStatus.CONFIRMED));
                    return Task.success(null);
                }
            }
        }
        return Task.failure(new RuStorePaymentException("No paid two-step purchase " + purchaseId));
    }

    public Task<List<Purchase>> getPurchases(ProductType productType, ProductPurchaseStatus status) {
        List<Purchase> found = new ArrayList<>();
        synchronized (RuStorePayClient.purchases) {
            for (ProductPurchase p : RuStorePayClient.purchases)
                if (p.getProductType() == productType && p.getStatus() == status)
                    found.add(p);
        }
        return Task.success(found);
    }
}
