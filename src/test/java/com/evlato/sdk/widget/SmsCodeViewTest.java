/*
 * A Robolectric test with native graphics that places SmsCodeView in a real activity, lays it out
 * by hand at 300 × 200 dp, and checks its three children: the input, the divider and the
 * count-down button. It checks their texts, input type, colours and pixel sizes, then whether the
 * top edge shows a border before and after setBorder(false). The helpers turn dp into pixels and
 * sample one rendered pixel.
 */
package com.evlato.sdk.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.g5e.AppStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A host screen creates SmsCodeView, as the README shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsCodeViewTest {
    /**
     * Math.round of dp × density, e.g. 2 dp at density 1.5 gives 3 px, so the expected sizes go
     * through the same rounding as the view's own dp sizes.
     */
    private static int px(View view, int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    private static int topEdge(View view) {
        // The view must be laid out first: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The centre of the top row is where a border line shows; 0 means fully transparent.
        return bitmap.getPixel(view.getWidth() / 2, 0);
    }

    @Test
    public void hostScreenShowsInputDividerAndButtonInABorder() {
        // The Jinke SDK is started by MainActivity, and gives the input its host context.
        Activity activity = AppStartTest.launch(null).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        SmsCodeView smsCode = new SmsCodeView(activity);
        // MATCH_PARENT makes SmsCodeView take the full width measured below.
        screen.addView(smsCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(screen);
        // Measure and layout run by hand so sizes are known without waiting for a frame. With 300
        // dp, the input keeps what the 2 dp divider and the 100 dp button leave: 300 − 2 − 100 =
        // 198 dp.
        screen.measure(View.MeasureSpec.makeMeasureSpec(px(screen, 300), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(px(screen, 200), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, px(screen, 300), px(screen, 200));

        // The child indexes are fixed: input at 0, divider at 1, count-down view at 2.
        assertEquals(3, smsCode.getChildCount());
        CodeEditText input = smsCode.getInputView();
        assertEquals("请输入手机验证码", input.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, input.getInputType());
        assertNull(input.getBackground());
        assertEquals(px(smsCode, 300 - 2 - 100), input.getWidth());
        assertEquals(px(smsCode, 40), input.getHeight());
        View divider = smsCode.getChildAt(1);
        assertEquals(0xFFE4E4E4, ((ColorDrawable) divider.getBackground()).getColor());
        assertEquals(px(smsCode, 2), divider.getWidth());
        assertEquals(smsCode.getCountDownView(), smsCode.getChildAt(2));
        assertEquals("获取验证码", smsCode.getCountDownView().getText().toString());
        assertEquals(px(smsCode, 100), smsCode.getCountDownView().getWidth());

        // Only smsCode is drawn into the bitmap, so the colour read is its own border and not
        // anything behind it.
        assertEquals(0xFFDEDEDE, topEdge(smsCode));
        smsCode.setBorder(false);
        // Turning the border off leaves the top row fully transparent.
        assertEquals(0, topEdge(smsCode));
    }
}
