/*
 * Adapts the RuStore pay and review SDKs to the engine's KDNativeStore provider interface. Product
 * lookup is asynchronous: GetProduct starts a fetch and throws until the m_Products cache holds an
 * entry, so callers retry. BeginPurchase and RestorePurchases return RequestImpl handles whose
 * state and native result are set from SDK callbacks, after which m_Context.onRequestStateChanged
 * is notified. FinishPurchaseAsync later confirms two-step purchases from the stored result. The
 * instance also listens for new intents and hands them to the client until Close clears it.
 */
package com.g5e.rustore;

import android.app.Activity;
import android.content.Intent;

import androidx.core.util.Consumer;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.KDUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.OrderId;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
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
import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.RuStoreReviewManagerFactory;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnNewIntentListener
{
	/**
	 * m_result holds the SDK object from the latest update: a ProductPurchaseResult after a
	 * purchase, a Purchase after a restore, a Throwable on failure or cancellation, or null.
	 */
	static class RequestImpl extends KDNativeStore.Request
	{
		final String   m_productId;
		private int    m_state  = KD_STORE_PURCHASING;
		private Object m_result = null;

		RequestImpl(String product)
		{
			m_productId = product;
		}

		@Override
		public Object GetNativeObject()
		{
			return m_result;
		}

		/**
		 * Called from SDK callbacks; state and result are replaced together so the getters read a
		 * matching pair.
		 */
		final void SetState(int state, Object result)
		{
			m_state  = state;
			m_result = result;
		}

		@Override
		public String GetOrderID()
		{
			String  orderId = null;
			OrderId id      = null;

			// Both purchase results and purchases carry an order ID; an error or null result
			// yields null.
			if (m_result instanceof ProductPurchaseResult)
				id = ((ProductPurchaseResult)m_result).getOrderId();
			else if (m_result instanceof Purchase)
				id = ((Purchase)m_result).getOrderId();
			else
				return orderId;

			if (id != null)
				orderId = id.getValue();

			return orderId;
		}

		@Override
		public String GetProductID()
		{
			return m_productId;
		}

		@Override
		public String GetReceipt()
		{
			// Only purchased or restored requests have a receipt; pending, failed and cancelled
			// ones return null.
			if (m_state != KD_STORE_PURCHASED && m_state != KD_STORE_RESTORED)
				return null;

			String purchaseId = null;
			String productId  = null;
			String invoiceId  = null;
			Boolean sandbox   = null;

			if (m_result instanceof ProductPurchaseResult)
			{
				final ProductPurchaseResult result = (ProductPurchaseResult)m_result;

				sandbox    = result.getSandbox();
				purchaseId = result.getPurchaseId().getValue();
				productId  = result.getProductId().getValue();
				invoiceId  = result.getInvoiceId().getValue();
			}
			else if (m_result instanceof ProductPurchase)
			{
				final ProductPurchase result = (ProductPurchase)m_result;

				sandbox    = result.getSandbox();
				purchaseId = result.getPurchaseId().getValue();
				productId  = result.getProductId().getValue();
				invoiceId  = result.getInvoiceId().getValue();
			}
			else
			{
				return null;
			}

			// sandbox is unquoted, so it appears as a JSON boolean, or the literal null if unset;
			// a null ID passes through %s as the text null inside quotes.
			return String.format("{\"sandbox\":%s,\"purchaseId\":\"%s\",\"productId\":\"%s\",\"orderId\":\"%s\",\"invoiceId\":\"%s\"}",
									sandbox, purchaseId, productId, GetOrderID(), invoiceId);
		}

		@Override
		public int GetState()
		{
			return m_state;
		}

		@Override
		public String GetLocalizedError()
		{
			if (m_result instanceof Throwable)
			{
				final Throwable error = (Throwable)m_result;
				// Reports the wrapped cause's message when there is one, otherwise the error's own
				// message.
				final Throwable cause = (error.getCause() != null) ? error.getCause() : error;

				return cause.getLocalizedMessage();
			}

			return null;
		}
	}

	/**
	 * Wraps an SDK Product; each getter unwraps the SDK value object to its string.
	 */
	static class ProductImpl extends KDNativeStore.Product
	{
		final Product m_item;

		ProductImpl(Product item)
		{
			m_item = item;
		}

		@Override
		public Object GetNativeObject()
		{
			return m_item;
		}

		@Override
		public String GetID()
		{
			return m_item.getProductId().getValue();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return m_item.getTitle().getValue();
		}

		@Override
		public String GetLocalizedDescription()
		{
			// The description is optional in the SDK model; when it is absent this throws
			// NullPointerException instead of returning null.
			return Objects.requireNonNull(m_item.getDescription()).getValue();
		}

		@Override
		public String GetLocalizedPrice()
		{
			return m_item.getAmountLabel().getValue();
		}

		@Override
		public String GetIconURL()
		{
			return m_item.getImageUrl().getValue();
		}

		@Override
		public String GetCurrencyCode()
		{
			return m_item.getCurrency().getValue();
		}
	}

	public KDStore(KDNativeStore.Context context)
	{
		m_Context = context;

		context.getNative().onNewIntentListeners.add(this);
		m_Client = RuStorePayClient.Companion.getInstance();
		// The availability check runs asynchronously; if purchases are reported unavailable, Close
		// drops the client, after which onNewIntent ignores intents.
		m_Client.getPurchaseInteractor()
				.getPurchaseAvailability()
				.addOnSuccessListener(result ->
				{
					if (result instanceof PurchaseAvailabilityResult.Unavailable)
						Close();
				});
	}

	@Override
	public void Close()
	{
		m_Client = null;
		m_Context.getNative().onNewIntentListeners.remove(this);
	}

	@Override
	public String GetAppLink()
	{
		return ("https://rustore.ru/catalog/app/" + m_Context.getNative().getActivity().getPackageName());
	}

	@Override
	public String GetTitle()
	{
		return "RuStore";
	}

	@Override
	public KDNativeStore.Product GetProduct(String id)
	{
		// Example for id "x": first call finds no entry and no pending fetch, starts one, marks
		// "x" pending and throws 5; calls before completion throw 5 without refetching; after
		// completion the entry exists and is returned, or throws 24 if it is null.
		if (!m_Products.containsKey(id))
		{
			if (!m_ProductRequests.contains(id))
			{
				final List<ProductId> container = Collections.singletonList(new ProductId(id));

				m_Client.getProductInteractor().getProducts(container)
						.addOnSuccessListener(products ->
						{
							// Products are keyed by the ID the store returns, which the completion
							// step looks up by the requested ID.
							for (Product item : products)
								m_Products.put(item.getProductId().getValue(), new ProductImpl(item));
						})
						.addOnCompletionListener(error ->
						{
							// Ensures an entry exists (null if the store returned nothing) so later lookups fail instead of re-requesting
							m_Products.put(id, m_Products.get(id));
							m_ProductRequests.remove(id);
						});

				m_ProductRequests.add(id);
			}

			throw new KDNativeError(5);
		}

		final KDNativeStore.Product product = m_Products.get(id);
		if (product == null)
			throw new KDNativeError(24);

		return product;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product product)
	{
		final Product        nativeProduct = (Product)product.GetNativeObject();
		final ProductType    type          = nativeProduct.getType();

		// Only consumable products can be bought through this provider.
		if (!type.equals(ProductType.CONSUMABLE_PRODUCT))
			throw new UnsupportedOperationException();

		final RequestImpl                      request   = new RequestImpl(product.GetID());
		// Only the product ID is supplied; the remaining optional purchase parameters are left
		// null.
		final ProductPurchaseParams            params    = new ProductPurchaseParams(nativeProduct.getProductId(), null, null, null, null, null);
		final ru.rustore.sdk.pay.model.SdkTheme theme     = KDUtils.isDarkMode(m_Context.getNative().getContext()) ? ru.rustore.sdk.pay.model.SdkTheme.DARK : ru.rustore.sdk.pay.model.SdkTheme.LIGHT;
		// A two-step purchase stays unconfirmed until FinishPurchaseAsync confirms it.
		final PreferredPurchaseType            preference = PreferredPurchaseType.TWO_STEP;

		m_Client.getPurchaseInteractor().purchase(params, preference, theme, null)
				.addOnSuccessListener(result -> request.SetState(KD_STORE_PURCHASED, result))
				.addOnCompletionListener(error ->
				{
					// Cancellation is told apart from other failures by its exception type; a null
					// error leaves the state set by the success listener.
					if (error instanceof RuStorePaymentException.ProductPurchaseCancelled)
						request.SetState(KD_STORE_CANCELED, error);
					else if (error != null)
						request.SetState(KD_STORE_FAILED, error);

					m_Context.onRequestStateChanged(request);
				});

		// Keyed by product ID, so a newer purchase of the same product replaces the earlier entry;
		// RestorePurchases reuses these entries.
		m_Requests.put(product.GetID(), request);
		return request;
	}

	@Override
	public void FinishPurchaseAsync(final KDNativeStore.Request request, boolean isSubscription, final Consumer<Integer> callback)
	{
		final PurchaseType purchaseType;
		final PurchaseId   purchaseId;

		// The request must hold a result from a purchase or restore; one holding an error or
		// nothing throws.
		if (request.GetNativeObject() instanceof Purchase)
		{
			final Purchase result = (Purchase)request.GetNativeObject();
			purchaseType = result.getPurchaseType();
			purchaseId = result.getPurchaseId();
		}
		else if (request.GetNativeObject() instanceof ProductPurchaseResult)
		{
			final ProductPurchaseResult result = (ProductPurchaseResult)request.GetNativeObject();
			purchaseType = result.getPurchaseType();
			purchaseId = result.getPurchaseId();
		}
		else
		{
			throw new KDNativeError(17);
		}

		// Purchases that are not two-step need no confirmation, so the callback gets 0 at once.
		if (!purchaseType.equals(PurchaseType.TWO_STEP))
		{
			callback.accept(0);
			return;
		}

		// Confirmation outcome maps to 0 on success and 29 on any error.
		m_Client.getPurchaseInteractor().confirmTwoStepPurchase(purchaseId, null)
				.addOnCompletionListener((Throwable error) ->
				{
					if (error != null)
						callback.accept(29);
					else
						callback.accept(0);
				});
	}

	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		// This request, with a null product ID, tracks the restore as a whole; each paid purchase
		// also updates its own per-product request.
		final RequestImpl request = new RequestImpl(null);

		m_Client.getPurchaseInteractor()
				.getPurchases(ProductType.CONSUMABLE_PRODUCT, ProductPurchaseStatus.PAID)
				.addOnSuccessListener(purchases ->
				{
					for (Purchase item : purchases)
					{
						// Reusing an existing request keeps the handle the caller already holds in
						// sync; otherwise a new one is stored under the product ID.
						final String     id = ((ProductPurchase)item).getProductId().getValue();
						RequestImpl       r = m_Requests.get(id);

						if (r == null)
						{
							r = new RequestImpl(id);
							m_Requests.put(id, r);
						}

						r.SetState(KD_STORE_RESTORED, item);
						m_Context.onRequestStateChanged(r);
					}
				})
				.addOnCompletionListener(error ->
				{
					// On success the overall request gets a null result, so its receipt and order
					// ID are null.
					if (error != null)
						request.SetState(KD_STORE_FAILED, error);
					else
						request.SetState(KD_STORE_RESTORED, null);

					m_Context.onRequestStateChanged(request);
				});

		// HashMap accepts a null key, which holds the most recent restore request.
		m_Requests.put(null, request);
		return request;
	}

	@Override
	public void AskReview()
	{
		final RuStoreReviewManager reviewManager = RuStoreReviewManagerFactory.INSTANCE.create(m_Context.getNative().getActivity());

		// The review flow launches only if requesting it succeeds; failures are ignored.
		reviewManager.requestReviewFlow()
					 .addOnSuccessListener(reviewInfo -> reviewManager.launchReviewFlow(reviewInfo));
	}

	@Override
	public void onNewIntent(Activity context, Intent intent)
	{
		// After Close the client is null and incoming intents are dropped.
		if (m_Client != null)
		{
			final ru.rustore.sdk.pay.model.SdkTheme theme = KDUtils.isDarkMode(context) ? ru.rustore.sdk.pay.model.SdkTheme.DARK : ru.rustore.sdk.pay.model.SdkTheme.LIGHT;
			m_Client.getIntentInteractor().proceedIntent(intent, theme);
		}
	}

	/**
	 * IDs whose product fetch is still in flight; prevents duplicate requests while GetProduct is
	 * retried.
	 */
	final Set<String>       m_ProductRequests = new HashSet<>();
	/**
	 * Product cache; a key mapped to null means the fetch finished without returning that product.
	 */
	final Map<String, ProductImpl> m_Products        = new HashMap<>();
	/**
	 * Latest request per product ID, plus the null key for the restore request.
	 */
	final Map<String, RequestImpl> m_Requests        = new HashMap<>();

	private final KDNativeStore.Context m_Context;
	private RuStorePayClient    m_Client;
}
