/*
 * Lays out a horizontal SMS-code entry row on a rounded grey border: a borderless code input that
 * takes all spare width, a thin grey divider, then a fixed-width CountDownButton. Callers reach
 * the two children through the getters to wire up their behaviour, and can replace the border
 * later through setBorder.
 */
package com.evlato.sdk.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlato.sdk.TrackSDK;
import com.evlato.sdk.drawable.RoundBorderDrawable;
import com.evlato.sdk.utils.DensityUtils;

public class SmsCodeView extends LinearLayout {

    /**
     * kept so setBorder can still convert dp to pixels after construction
     */
    private Context context;

    private CodeEditText inputView;
    private CountDownButton countDownView;

    public SmsCodeView(final Context context) {
        this(context, null);
    }

    public SmsCodeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(new RoundBorderDrawable(0xFFDEDEDE, DensityUtils.dp2px(context, 1)));

        // the input is created from TrackSDK's host context, while the divider and button use this
        // view's own context
        inputView = new CodeEditText(TrackSDK.getHostContext());
        inputView.setBorderVisible(false);
        inputView.setHint("请输入手机验证码");
        inputView.setInputType(InputType.TYPE_CLASS_PHONE);
        inputView.setInputMode(3, null);

        // zero width with weight 1 lets the input fill whatever remains after the 2dp divider and
        // 100dp button
        LinearLayout.LayoutParams inputViewParams = new LayoutParams(0, DensityUtils.dp2px(context, 40));
        inputViewParams.weight = 1;
        addView(inputView, inputViewParams);

        // vertical divider between the input and the countdown button
        View gapView = new View(context);
        gapView.setBackgroundColor(0xFFE4E4E4);
        addView(gapView, new LayoutParams(DensityUtils.dp2px(context, 2), DensityUtils.dp2px(context, 20)));

        countDownView = new CountDownButton(context);
        countDownView.setOriginText("获取验证码");
        LayoutParams countDownViewParams = new LayoutParams(DensityUtils.dp2px(context, 100), ViewGroup.LayoutParams.MATCH_PARENT);
        addView(countDownView, countDownViewParams);
    }

    public CodeEditText getInputView() {
        return inputView;
    }

    public CountDownButton getCountDownView() {
        return countDownView;
    }

    /**
     * builds a fresh drawable with the same colour and 1dp stroke, passing the flag through to
     * RoundBorderDrawable
     */
    public void setBorder(boolean border) {
        setBackground(new RoundBorderDrawable(0xFFDEDEDE, DensityUtils.dp2px(context, 1), border));
    }
}
