// Stand-in for the Jinke SDK (not served by any registry): payment result callbacks; the
// message is the order's JSON (cp_order_id, iap_id, message).
package com.jinke.track.Listener;

public interface PayListener {
    void onSuccess(int code, String message);

    void onFail(int code, String message);

    void onCancel(int code, String message);

    void onProcessing(int code, String message);
}
