/*
 * Connects the store interface to the IapClient. Product lookups are polled: GetProduct starts one
 * asynchronous query per id and keeps throwing until the answer fills m_Products. BeginPurchase
 * and RestorePurchases return a RequestImpl at once; the client's callback later sets its state,
 * purchase or error text and reports it through the context's onRequestStateChanged.
 * FinishPurchaseAsync takes such a request back, consumes its purchase if asked, and answers
 * through the given callback.
 */
package com.g5e.huawei;

import androidx.core.util.Consumer;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

public class KDStore implements KDNativeStore.Provider
{
	/**
	 * One purchase or restore outcome: it is handed out in state -1, and the store callback fills
	 * it through SetState before the context is told.
	 */
	static class RequestImpl extends KDNativeStore.Request
	{
		/**
		 * Null for the summary request of RestorePurchases.
		 */
		final String   m_productId;
		/**
		 * Stays -1 until the first SetState. A purchase is held only in states 0 and 2, an error
		 * text only in 1 and 3.
		 */
		private int               m_state = KD_STORE_PURCHASING;
		/**
		 * The purchase behind GetOrderID and GetReceipt, and the object FinishPurchaseAsync
		 * finishes.
		 */
		private InAppPurchaseData m_data  = null;
		private String            m_error = null;

		RequestImpl(String product)
		{
			m_productId = product;
		}

		@Override
		public Object GetNativeObject()
		{
			// FinishPurchaseAsync casts this back to InAppPurchaseData; null means there is
			// nothing to finish.
			return m_data;
		}

		/**
		 * All three fields are replaced together, so a new state never keeps the data or error
		 * text of an earlier one.
		 */
		final void SetState(int state, InAppPurchaseData data, String error)
		{
			m_state = state;
			m_data  = data;
			m_error = error;
		}

		@Override
		public String GetOrderID()
		{
			return (m_data != null) ? m_data.getOrderID() : null;
		}

		@Override
		public String GetProductID()
		{
			return m_productId;
		}

		@Override
		public String GetReceipt()
		{
			// The purchase serialised as JSON; null unless the request holds a purchase.
			return (m_data != null) ? m_data.toJson() : null;
		}

		@Override
		public int GetState()
		{
			return m_state;
		}

		@Override
		public String GetLocalizedError()
		{
			return m_error;
		}
	}

	/**
	 * Read-only view of one ProductInfo from obtainProductInfo; every getter forwards to it.
	 */
	static class ProductImpl extends KDNativeStore.Product
	{
		final ProductInfo m_item;

		ProductImpl(ProductInfo item)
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
			return m_item.getProductId();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return m_item.getProductName();
		}

		@Override
		public String GetLocalizedDescription()
		{
			return m_item.getProductDesc();
		}

		@Override
		public String GetLocalizedPrice()
		{
			return m_item.getPrice();
		}

		@Override
		public String GetCurrencyCode()
		{
			return m_item.getCurrency();
		}
	}

	public KDStore(KDNativeStore.Context context)
	{
		m_Context = context;
		m_Client  = new IapClient(context.getNative().getActivity());
	}

	@Override
	public void Close()
	{
		// Other methods use m_Client without a check, so no call may follow Close.
		m_Client = null;
	}

	@Override
	public String GetAppLink()
	{
		// The market link names this app by its package name.
		return ("appmarket://details?id=" + m_Context.getNative().getActivity().getPackageName());
	}

	@Override
	public String GetTitle()
	{
		return "AppGallery";
	}

	@Override
	public KDNativeStore.Product GetProduct(String id)
	{
		// containsKey rather than get, because an id answered with nothing maps to null and must
		// not start another query.
		if (!m_Products.containsKey(id))
		{
			// Only one lookup per id may be in flight. Repeated calls during it only rethrow 5.
			if (!m_ProductRequests.contains(id))
			{
				// Example for id "gems": the first call sends this query and throws 5, a call
				// before the answer throws 5 again, and a call after it returns the product or
				// throws 24.
				m_Client.obtainProductInfo(Collections.singletonList(id), (code, products) ->
				{
					// Products are cached under the id the store reports for each.
					if (code == IapClient.ORDER_STATE_SUCCESS)
						for (ProductInfo item : products)
							m_Products.put(item.getProductId(), new ProductImpl(item));

					// Ensures an entry exists (null if the store returned nothing), so later calls
					// throw 24 instead of querying again.
					m_Products.put(id, m_Products.get(id));
					// Cleared only after the entry exists, so from here on the containsKey check
					// alone decides.
					m_ProductRequests.remove(id);
				});

				m_ProductRequests.add(id);
			}

			// 5 tells the caller to poll again, both when the query was just sent and when it is
			// still waiting.
			throw new KDNativeError(5);
		}

		final KDNativeStore.Product product = m_Products.get(id);
		// The id has an entry here; null means the store returned no product for it.
		if (product == null)
			throw new KDNativeError(24);

		return product;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product product)
	{
		// Handed back at once in state -1; the outcome is known only when onRequestStateChanged
		// reports it.
		final RequestImpl request = new RequestImpl(product.GetID());

		// Paid gives 0, a user cancel 3 with the "purchase_canceled" text, any other code 1.
		m_Client.createPurchase(product.GetID(), (code, purchase) ->
		{
			if (code == IapClient.ORDER_STATE_SUCCESS)
				request.SetState(KD_STORE_PURCHASED, purchase, null);
			else if (code == IapClient.ORDER_STATE_CANCEL)
				request.SetState(KD_STORE_CANCELED, null, m_Context.getString("purchase_canceled"));
			else
				request.SetState(KD_STORE_FAILED, null, "Order error " + code);

			// Runs after SetState, so the state, data and error are read together.
			m_Context.onRequestStateChanged(request);
		});

		return request;
	}

	@Override
	public void FinishPurchaseAsync(final KDNativeStore.Request request, boolean consume, final Consumer<Integer> callback)
	{
		// For a request from this class, this is the purchase set in state 0 or 2.
		final InAppPurchaseData purchase = (InAppPurchaseData)request.GetNativeObject();

		// Requests holding an error, or the restore summary, have no purchase to finish.
		if (purchase == null)
		{
			callback.accept(17);
			return;
		}

		// Non-consumables stay owned and need no call.
		if (!consume)
		{
			callback.accept(0);
			return;
		}

		// Consumed by purchase token; success gives 0, any other code 29, reported when the client
		// answers.
		m_Client.consumeOwnedPurchase(purchase.getPurchaseToken(), (code, token) ->
				callback.accept(code == IapClient.ORDER_STATE_SUCCESS ? 0 : 29));
	}

	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		// A null product id marks the summary request for the whole restore.
		final RequestImpl request = new RequestImpl(null);

		m_Client.obtainOwnedPurchases((code, purchases) ->
		{
			if (code == IapClient.ORDER_STATE_SUCCESS)
			{
				// Each owned purchase is reported as its own state-2 request, then the summary
				// request with no receipt.
				for (InAppPurchaseData item : purchases)
				{
					// A fresh request per owned item, so each can be finished through
					// FinishPurchaseAsync.
					final RequestImpl owned = new RequestImpl(item.getProductId());
					owned.SetState(KD_STORE_RESTORED, item, null);
					m_Context.onRequestStateChanged(owned);
				}
				// The summary holds no purchase, so finishing it reports 17.
				request.SetState(KD_STORE_RESTORED, null, null);
			}
			else
			{
				// On failure no per-item requests are sent, only the summary in state 1.
				request.SetState(KD_STORE_FAILED, null, "Order error " + code);
			}

			// Runs after every per-item report, so the summary always arrives last.
			m_Context.onRequestStateChanged(request);
		});

		return request;
	}

	@Override
	public void AskReview()
	{
		// 31: reviews are not supported for this store.
		throw new KDNativeError(31);
	}

	/**
	 * Ids with a product query in flight, so GetProduct never queries one id twice at once.
	 */
	final Set<String>              m_ProductRequests = new HashSet<>();
	/**
	 * An id mapped to null was answered without a product; an id with no key was never answered.
	 */
	final Map<String, ProductImpl> m_Products        = new HashMap<>();

	private final KDNativeStore.Context m_Context;
	/**
	 * Not final, because Close clears it.
	 */
	private IapClient                   m_Client;
}
