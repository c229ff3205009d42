// Stand-in for the Jinke SDK (not served by any registry): the SDK load result callback.
package com.jinke.track.Listener;

public interface LoaderListener {
    void onSuccess();

    void onFail();
}
