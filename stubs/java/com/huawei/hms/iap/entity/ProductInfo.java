// Stand-in for the Huawei HMS IAP SDK's ProductInfo (not served by any registry): a product's details
// as a test registers them in IapClient.products.
package com.huawei.hms.iap.entity;

/**
 * Five fields set by a constructor, while HMS fills its ProductInfo itself with more fields.
 */
public class ProductInfo
{
	private final String m_ProductId;
	private final String m_ProductName;
	private final String m_ProductDesc;
	private final String m_Price;
	private final String m_Currency;

	public ProductInfo(String productId, String productName, String productDesc, String price, String currency)
	{
		m_ProductId   = productId;
		m_ProductName = productName;
		m_ProductDesc = productDesc;
		m_Price       = price;
		m_Currency    = currency;
	}

	public String getProductId()
	{
		return m_ProductId;
	}

	public String getProductName()
	{
		return m_ProductName;
	}

	public String getProductDesc()
	{
		return m_ProductDesc;
	}

	public String getPrice()
	{
		return m_Price;
	}

	public String getCurrency()
	{
		return m_Currency;
	}
}
