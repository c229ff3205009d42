// Stand-in for the Samsung IAP SDK's ProductVo (not served by any registry): an item's details as a
// test registers them in IapHelper.products.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Set field by field, while Samsung parses ProductVo from store JSON, with more fields such as the
 * item type.
 */
public class ProductVo {
    private final String m_ItemId;
    private final String m_ItemName;
    private final String m_ItemDesc;
    private final String m_ItemPriceString;
    private final String m_CurrencyCode;

    public ProductVo(String itemId, String itemName, String itemDesc, String itemPriceString, String currencyCode) {
        m_ItemId = itemId;
        m_ItemName = itemName;
        m_ItemDesc = itemDesc;
        m_ItemPriceString = itemPriceString;
        m_CurrencyCode = currencyCode;
    }

    public String getItemId() {
        return m_ItemId;
    }

    public String getItemName() {
        return m_ItemName;
    }

    public String getItemDesc() {
        return m_ItemDesc;
    }

    public String getItemPriceString() {
        return m_ItemPriceString;
    }

    public String getCurrencyCode() {
        return m_CurrencyCode;
    }
}
