// Stand-in for the Jinke SDK's com.evlato.sdk.drawable.RoundBorderDrawable (not served by any
// registry): a rounded-rectangle outline of the given colour and stroke width.
package com.evlato.sdk.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundBorderDrawable extends Drawable {
    private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_Rect = new RectF();
    private final float m_Radius;
    private final boolean m_Border;

    public RoundBorderDrawable(int color, int width) {
        this(color, width, true);
    }

    /** With border false nothing is drawn. The corner radius is four stroke widths. */
    public RoundBorderDrawable(int color, int width, boolean border) {
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setColor(color);
        m_Paint.setStrokeWidth(width);
        m_Radius = width * 4f;
        m_Border = border;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!m_Border)
            return;
        float half = m_Paint.getStrokeWidth() / 2f;
        m_Rect.set(getBounds());
        m_Rect.inset(half, half);
        canvas.drawRoundRect(m_Rect, m_Radius, m_Radius, m_Paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_Paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_Paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
