// Stand-in for the ONE store IAP SDK's IapResult (not served by any registry): a response code and
// its message, as PurchaseClient reports them.
package com.gaa.sdk.iap;

public class IapResult {
    private final int m_Code;
    private final String m_Message;

    public IapResult(int code, String message) {
        m_Code = code;
        m_Message = message;
    }

    public int getResponseCode() {
        return m_Code;
    }

    public String getMessage() {
        return m_Message;
    }
}
