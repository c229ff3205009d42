// Stand-in for the Jinke SDK's com.evlato.sdk.widget.CodeEditText (not served by any registry):
// an EditText drawn with its own rounded border, which can be hidden.
package com.evlato.sdk.widget;

import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import com.evlato.sdk.drawable.RoundBorderDrawable;
import com.evlato.sdk.utils.DensityUtils;

public class CodeEditText extends EditText {
    private final RoundBorderDrawable m_Border;

    public CodeEditText(Context context) {
        super(context);
        m_Border = new RoundBorderDrawable(0xFFDEDEDE, DensityUtils.dp2px(context, 1));
        setBackground(m_Border);
    }

    /** Shows the own border as background, or no background at all. */
    public void setBorderVisible(boolean visible) {
        setBackground(visible ? m_Border : null);
    }

    /** Sets the input type; non-null digits also limit input to those characters. */
    public void setInputMode(int inputType, String digits) {
        setInputType(inputType);
        if (digits != null)
            setKeyListener(DigitsKeyListener.getInstance(digits));
    }
}
