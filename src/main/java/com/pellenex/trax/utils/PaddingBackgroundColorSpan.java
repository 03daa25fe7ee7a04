/*
 * Replaces a text range with a pill-shaped badge. getSize reserves the text width plus padding on
 * both sides. draw fills a round rect of that width, spanning the font's ascent to descent plus
 * half the padding above and below, and then writes the text over it.
 */
package com.pellenex.trax.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text in white on a rounded badge of the given colour, with padding pixels
 * around the text.
 */
public class PaddingBackgroundColorSpan extends ReplacementSpan
{
    private final int m_backgroundColor;
    private final int m_padding;

    public PaddingBackgroundColorSpan(int backgroundColor, int padding)
    {
        m_backgroundColor = backgroundColor;
        m_padding = padding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // Example: text measuring 40.4 px with padding 6 reserves 40 + 12 = 52 px.
        return Math.round(paint.measureText(text, start, end)) + 2 * m_padding;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        float width = paint.measureText(text, start, end);
        Paint.FontMetrics fm = paint.getFontMetrics();
        RectF rect = new RectF(x, y + fm.ascent - m_padding / 2f, x + width + 2 * m_padding, y + fm.descent + m_padding / 2f);
        int textColor = paint.getColor();
        paint.setColor(m_backgroundColor);
        // A corner radius of half the rect's height makes both ends fully round.
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, start, end, x + m_padding, y, paint);
        // Restores the caller's colour because the same paint goes on to draw the rest of the
        // line's text.
        paint.setColor(textColor);
    }
}
