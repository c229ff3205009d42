// Stand-in for the Jinke SDK's com.evlato.sdk.widget.CountDownButton (not served by any
// registry): a button that shows its origin text (no countdown is ever started by the callers).
package com.evlato.sdk.widget;

import android.content.Context;
import android.widget.Button;

public class CountDownButton extends Button {
    public CountDownButton(Context context) {
        super(context);
    }

    public void setOriginText(String text) {
        setText(text);
    }
}
