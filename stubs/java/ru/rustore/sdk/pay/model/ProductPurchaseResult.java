// Stand-in for the RuStore pay SDK (not served by any registry): the result of a paid purchase.
package ru.rustore.sdk.pay.model;

public final class ProductPurchaseResult {
    private final OrderId m_OrderId;
    private final PurchaseId m_PurchaseId;
    private final ProductId m_ProductId;
    private final InvoiceId m_InvoiceId;
    private final PurchaseType m_PurchaseType;
    private final Boolean m_Sandbox;

    public ProductPurchaseResult(OrderId orderId, PurchaseId purchaseId, ProductId productId,
                                 InvoiceId invoiceId, PurchaseType purchaseType, Boolean sandbox) {
        m_OrderId = orderId;
        m_PurchaseId = purchaseId;
        m_ProductId = productId;
        m_InvoiceId = invoiceId;
        m_PurchaseType = purchaseType;
        m_Sandbox = sandbox;
    }

    public OrderId getOrderId() {
        return m_OrderId;
    }

    public PurchaseId getPurchaseId() {
        return m_PurchaseId;
    }

    public ProductId getProductId() {
        return m_ProductId;
    }

    public InvoiceId getInvoiceId() {
        return m_InvoiceId;
    }

    public PurchaseType getPurchaseType() {
        return m_PurchaseType;
    }

    public Boolean getSandbox() {
        return m_Sandbox;
    }
}
