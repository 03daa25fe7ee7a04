/*
 * Draws one filled, anti-aliased circle centred in the view; setColor changes the single shared
 * paint and invalidates, so the next onDraw repaints in the new colour.
 */
package com.pellenex.trax.foundation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round colour swatch.
 */
public class CustomColorPicker extends View {

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The radius is half the shorter side, so a 100×60 view gets a circle of radius 30 centred
        // at (50, 30).
        canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, m_paint);
    }

    public void setColor(int color) {
        m_paint.setColor(color);
        invalidate();
    }
}
