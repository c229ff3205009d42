// Stand-in for the RuStore pay SDK (not served by any registry): a store product, as a test
// registers it in RuStorePayClient.products.
package ru.rustore.sdk.pay.model;

public final class Product {
    private final ProductId m_ProductId;
    private final ProductType m_Type;
    private final StringValue m_Title;
    private final StringValue m_Description;
    private final StringValue m_AmountLabel;
    private final StringValue m_ImageUrl;
    private final StringValue m_Currency;

    /** description may be null. */
    public Product(ProductId productId, ProductType type, String title, String description,
                   String amountLabel, String imageUrl, String currency) {
        m_ProductId = productId;
        m_Type = type;
        m_Title = new StringValue(title);
        m_Description = description != null ? new StringValue(description) : null;
        m_AmountLabel = new StringValue(amountLabel);
        m_ImageUrl = new StringValue(imageUrl);
        m_Currency = new StringValue(currency);
    }

    public ProductId getProductId() {
        return m_ProductId;
    }

    public ProductType getType() {
        return m_Type;
    }

    public StringValue getTitle() {
        return m_Title;
    }

    public StringValue getDescription() {
        return m_Description;
    }

    public StringValue getAmountLabel() {
        return m_AmountLabel;
    }

    public StringValue getImageUrl() {
        return m_ImageUrl;
    }

    public StringValue getCurrency() {
        return m_Currency;
    }
}
