// Stand-in for the RuStore pay SDK (not served by any registry): what to buy; only the product
// id and an optional order id are used by the stand-in.
package ru.rustore.sdk.pay.model;

public final class ProductPurchaseParams {
    private final ProductId m_ProductId;
    private final OrderId m_OrderId;

    public ProductPurchaseParams(ProductId productId, Integer quantity, OrderId orderId,
                                 String developerPayload, String appUserId, String appUserEmail) {
        m_ProductId = productId;
        m_OrderId = orderId;
    }

    public ProductId getProductId() {
        return m_ProductId;
    }

    public OrderId getOrderId() {
        return m_OrderId;
    }
}
