/*
 * Draws a single arrow drawable stretched over the view, rotated about the view's centre by
 * m_angle degrees and tinted through a colour filter. The filter starts as the app theme colour
 * and setColor replaces it. Both setters redraw at once.
 */
package com.pellenex.trax.foundation.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pellenex.trax.R;

/**
 * Arrow view drawn rotated by a given angle.
 */
public class CustomTrackerArrow extends View {

    private float m_angle;
    private Drawable m_arrow;
    private ColorFilter m_filter;

    public CustomTrackerArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(true);

        Resources resources = getResources();
        m_arrow = resources.getDrawable(R.drawable.sidebarmenu_pointer);
        m_arrow.setDither(true);
        m_filter = new PorterDuffColorFilter( resources.getColor(R.color.app_theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth(), h = getHeight();
        // Canvas rotation is in degrees around the centre, so the arrow turns in place; integer
        // division puts the pivot on a whole pixel.
        canvas.rotate(m_angle, w / 2, h / 2);

        // The filter is reapplied on each draw, so a filter replaced by setColor takes effect on
        // the next pass.
        m_arrow.setColorFilter(m_filter);
        m_arrow.setBounds(0, 0, w, h);
        m_arrow.draw( canvas);
    }

    public void setAngle( float angle)
    {
        m_angle = angle;
        invalidate();
    }

    public void setColor(int color) {
        // SRC_IN paints the colour only where the drawable is opaque, while the constructor's
        // filter uses SRC_ATOP. invalidate, unlike postInvalidate, must be called on the UI
        // thread.
        m_filter = new PorterDuffColorFilter( color, PorterDuff.Mode.SRC_IN);
        invalidate();
    }

}
