// Stand-in for the ONE store IAP SDK's PurchaseData (not served by any registry): one paid
// purchase, with a fresh order id and purchase token, made by PurchaseClient.launchPurchaseFlow.
package com.gaa.sdk.iap;

import java.util.UUID;

/**
 * Ids and JSON are made locally here, while ONE store's purchase data carries what the store
 * returned.
 */
public class PurchaseData {
    private final String m_OrderId = UUID.randomUUID().toString();
    private final String m_PurchaseToken = UUID.randomUUID().toString();
    private final long m_PurchaseTime = System.currentTimeMillis();
    private final String m_ProductId;

    public PurchaseData(String productId) {
        m_ProductId = productId;
    }

    public String getOrderId() {
        return m_OrderId;
    }

    public String getProductId() {
        return m_ProductId;
    }

    public String getPurchaseToken() {
        return m_PurchaseToken;
    }

    public String getOriginalJson() {
        return String.format("{\"orderId\":\"%s\",\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseToken\":\"%s\"}",
            m_OrderId, m_ProductId, m_PurchaseTime, m_PurchaseToken);
    }
}
