// Stand-in for the Huawei HMS IAP SDK's IapClient (not served by any registry): a billing client with
// no AppGallery behind it. Product details come only from `products`, which a test fills; a purchase
// is canceled by the user unless a test sets `paying`. Paid purchases are kept in `owned` until
// consumed. Every answer is posted to the main looper.
package com.huawei.hms.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers through plain callbacks on the main looper, while HMS returns Task objects from
 * request-object calls and pays through a resolution intent.
 */
public class IapClient
{
	public static final int ORDER_STATE_SUCCESS       = 0;
	public static final int ORDER_STATE_CANCEL        = 60000;
	public static final int ORDER_PRODUCT_NOT_EXIST   = 60001;
	public static final int ORDER_PRODUCT_NOT_OWNED   = 60052;

	public interface Callback<T>
	{
		void onResult(int returnCode, T value);
	}

	/** Test hook: the products the store knows, by product id. */
	public static final Map<String, ProductInfo>  products = new ConcurrentHashMap<>();
	/** Test hook: the user's purchases not yet consumed. */
	public static final List<InAppPurchaseData>   owned    = new CopyOnWriteArrayList<>();
	/** Test hook: true makes createPurchase pay; else the user cancels. */
	public static boolean                         paying   = false;

	private final Handler m_Main = new Handler(Looper.getMainLooper());

	/**
	 * The activity is ignored here, while HMS gets its client from Iap.getIapClient rather than a
	 * public constructor.
	 */
	public IapClient(Activity activity)
	{
	}

	public void obtainProductInfo(List<String> productIds, Callback<List<ProductInfo>> callback)
	{
		final List<ProductInfo> found = new ArrayList<>();
		for (String id : productIds)
			if (products.containsKey(id))
				found.add(products.get(id));

		post(callback, ORDER_STATE_SUCCESS, found);
	}

	public void createPurchase(String productId, Callback<InAppPurchaseData> callback)
	{
		if (!products.containsKey(productId))
			post(callback, ORDER_PRODUCT_NOT_EXIST, null);
		else if (!paying)
			post(callback, ORDER_STATE_CANCEL, null);
		else
		{
			final InAppPurchaseData purchase = new InAppPurchaseData(productId);
			owned.add(purchase);
			post(callback, ORDER_STATE_SUCCESS, purchase);
		}
	}

	public void consumeOwnedPurchase(String purchaseToken, Callback<String> callback)
	{
		for (InAppPurchaseData purchase : owned)
		{
			if (purchase.getPurchaseToken().equals(purchaseToken))
			{
				owned.remove(purchase);
				post(callback, ORDER_STATE_SUCCESS, purchaseToken);
				return;
			}
		}
		post(callback, ORDER_PRODUCT_NOT_OWNED, purchaseToken);
	}

	public void obtainOwnedPurchases(Callback<List<InAppPurchaseData>> callback)
	{
		post(callback, ORDER_STATE_SUCCESS, new ArrayList<>(owned));
	}

	private <T> void post(Callback<T> callback, int returnCode, T value)
	{
		m_Main.post(() -> callback.onResult(returnCode, value));
	}
}
