// Stand-in for the Jinke SDK (not served by any registry): account login/logout callbacks.
package com.jinke.track.Listener;

public interface LoginListener {
    void onSuccess(int code, String message);

    void onFail(int code, String message);

    void onLogout(int code, String message);
}
