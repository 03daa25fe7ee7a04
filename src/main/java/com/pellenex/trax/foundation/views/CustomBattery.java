/*
 * Battery indicator view that draws one of eleven level images stretched over its whole area,
 * picked by the index held in m_batteryLevel. setBatteryLevel clamps the index and schedules a
 * redraw, and onDraw fetches the matching drawable on each pass.
 */
package com.pellenex.trax.foundation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pellenex.trax.R;

public class CustomBattery extends View {

    private Paint m_paint;
    private ColorFilter m_filter;
    private int[] m_batteryDrawables;
    private int m_batteryLevel;

    public CustomBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(true);
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paint.setDither(true);
        m_filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The array runs from index 0 to 10, and setBatteryLevel treats its argument as an index
        // into it, not as a percentage.
        m_batteryDrawables = new int[] {
                R.drawable.bat_0,
                R.drawable.bat_10,
                R.drawable.bat_20,
                R.drawable.bat_30,
                R.drawable.bat_40,
                R.drawable.bat_50,
                R.drawable.bat_60,
                R.drawable.bat_70,
                R.drawable.bat_80,
                R.drawable.bat_90,
                R.drawable.bat_100
        };

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth(), h = getHeight();

        // The drawable is looked up on every draw and sized to the full view bounds, so the image
        // scales with the view.
        Drawable batteryDrawable = ContextCompat.getDrawable(getContext(), m_batteryDrawables[m_batteryLevel]);
        batteryDrawable.setBounds(0, 0, w, h);
        batteryDrawable.draw(canvas);

    }

    public void setOnMainMenu(boolean mainmenu)
    {
        if (mainmenu)
        {
            m_filter = new PorterDuffColorFilter(0xFFCDCDCD, PorterDuff.Mode.SRC_ATOP);
        }
        postInvalidate();
    }

    public void setBatteryLevel(int level) {
        // Clamps into 0..10: -3 gives index 0, 4 gives index 4 (bat_40) and 57 gives index 10
        // (bat_100). postInvalidate lets this be called from any thread.
        m_batteryLevel = Math.max(0, Math.min(level, m_batteryDrawables.length - 1));
        postInvalidate();
    }

}
