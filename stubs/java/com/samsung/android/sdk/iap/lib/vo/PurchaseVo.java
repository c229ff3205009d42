// Stand-in for the Samsung IAP SDK's PurchaseVo (not served by any registry): one paid item, with a
// fresh purchase id and order id, made by IapHelper.startPayment.
package com.samsung.android.sdk.iap.lib.vo;

import java.util.UUID;

/**
 * Ids are random and the JSON is built here, while Samsung parses PurchaseVo from the store's
 * JSON.
 */
public class PurchaseVo {
    private final String m_PurchaseId = UUID.randomUUID().toString();
    private final String m_OrderId = UUID.randomUUID().toString();
    private final long m_PurchaseDate = System.currentTimeMillis();
    private final String m_ItemId;

    public PurchaseVo(String itemId) {
        m_ItemId = itemId;
    }

    public String getItemId() {
        return m_ItemId;
    }

    public String getPurchaseId() {
        return m_PurchaseId;
    }

    public String getOrderId() {
        return m_OrderId;
    }

    public String getJsonString() {
        return String.format("{\"itemId\":\"%s\",\"purchaseId\":\"%s\",\"orderId\":\"%s\",\"purchaseDate\":%d}",
            m_ItemId, m_PurchaseId, m_OrderId, m_PurchaseDate);
    }
}
