// Stand-in for the Huawei HMS IAP SDK's InAppPurchaseData (not served by any registry): one paid
// purchase, with a fresh order id and purchase token, made by IapClient.createPurchase.
package com.huawei.hms.iap.entity;

import java.util.UUID;

/**
 * Built from a product id here, while HMS builds it by parsing the purchase JSON.
 */
public class InAppPurchaseData
{
	private final String m_OrderID       = UUID.randomUUID().toString();
	private final String m_PurchaseToken = UUID.randomUUID().toString();
	private final long   m_PurchaseTime  = System.currentTimeMillis();
	private final String m_ProductId;

	public InAppPurchaseData(String productId)
	{
		m_ProductId = productId;
	}

	public String getOrderID()
	{
		return m_OrderID;
	}

	public String getProductId()
	{
		return m_ProductId;
	}

	public String getPurchaseToken()
	{
		return m_PurchaseToken;
	}

	public String toJson()
	{
		return String.format("{\"orderId\":\"%s\",\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseToken\":\"%s\"}",
								m_OrderID, m_ProductId, m_PurchaseTime, m_PurchaseToken);
	}
}
