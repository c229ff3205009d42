// Stand-in for the ONE store IAP SDK's ProductDetail (not served by any registry): a product's
// details as a test registers them in PurchaseClient.products.
package com.gaa.sdk.iap;

public class ProductDetail {
    private final String m_ProductId;
    private final String m_Title;
    private final String m_Price;
    private final String m_PriceCurrencyCode;

    public ProductDetail(String productId, String title, String price, String priceCurrencyCode) {
        m_ProductId = productId;
        m_Title = title;
        m_Price = price;
        m_PriceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return m_ProductId;
    }

    public String getTitle() {
        return m_Title;
    }

    public String getPrice() {
        return m_Price;
    }

    public String getPriceCurrencyCode() {
        return m_PriceCurrencyCode;
    }
}
