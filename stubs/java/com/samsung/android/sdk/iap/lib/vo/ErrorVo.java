// Stand-in for the Samsung IAP SDK's ErrorVo (not served by any registry): an error code and its
// text, as IapHelper reports them (IAP_ERROR_NONE for success).
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int m_ErrorCode;
    private final String m_ErrorString;

    public ErrorVo(int errorCode, String errorString) {
        m_ErrorCode = errorCode;
        m_ErrorString = errorString;
    }

    public int getErrorCode() {
        return m_ErrorCode;
    }

    public String getErrorString() {
        return m_ErrorString;
    }
}
