// Stand-in for the RuStore pay SDK (not served by any registry): a purchase of a product, kept in
// RuStorePayClient.purchases.
package ru.rustore.sdk.pay.model;

public final class ProductPurchase implements Purchase {
    private final PurchaseId m_PurchaseId;
    private final ProductId m_ProductId;
    private final ProductType m_ProductType;
    private final OrderId m_OrderId;
    private final InvoiceId m_InvoiceId;
    private final PurchaseType m_PurchaseType;
    private final ProductPurchaseStatus m_Status;
    private final Boolean m_Sandbox;

    public ProductPurchase(PurchaseId purchaseId, ProductId productId, ProductType productType,
                           OrderId orderId, InvoiceId invoiceId, PurchaseType purchaseType,
                           ProductPurchaseStatus status, Boolean sandbox) {
        m_PurchaseId = purchaseId;
        m_ProductId = productId;
        m_ProductType = productType;
        m_OrderId = orderId;
        m_InvoiceId = invoiceId;
        m_PurchaseType = purchaseType;
        m_Status = status;
        m_Sandbox = sandbox;
    }

    /** The same purchase in another status. */
    public ProductPurchase withStatus(ProductPurchaseStatus status) {
        return new ProductPurchase(m_PurchaseId, m_ProductId, m_ProductType, m_OrderId, m_InvoiceId,
                m_PurchaseType, status, m_Sandbox);
    }

    @Override
    public PurchaseId getPurchaseId() {
        return m_PurchaseId;
    }

    @Override
    public OrderId getOrderId() {
        return m_OrderId;
    }

    @Override
    public PurchaseType getPurchaseType() {
        return m_PurchaseType;
    }

    public ProductId getProductId() {
        return m_ProductId;
    }

    public ProductType getProductType() {
        return m_ProductType;
    }

    public InvoiceId getInvoiceId() {
        return m_InvoiceId;
    }

    public ProductPurchaseStatus getStatus() {
        return m_Status;
    }

    public Boolean getSandbox() {
        return m_Sandbox;
    }
}
