/*
 * Text label that paints a filled rounded rectangle in its own paint colour and then draws its
 * text on top. Setup fixes white 14dp centred text, a minimum width and an initial text of "0".
 * setColor changes only the background fill.
 */
package com.pellenex.trax.foundation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.utils.WTSTypefaceFactory;

/**
 * Rounded label showing a notification count.
 */
public class CustomNotificationCounterLabel extends TextView {

    private Paint m_paint;

    private static final float DefaultRadius = 10.0f;
    private static final float DefaultMinWidth = 35.0f;

    public CustomNotificationCounterLabel(Context context) {
        super(context);
        setupViews (context);
    }

    public CustomNotificationCounterLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews (context);
    }

    public CustomNotificationCounterLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    private void setupViews (Context context) {
        setDrawingCacheEnabled(true);

        setGravity(Gravity.CENTER_HORIZONTAL);
        // Density turns the dp constants into pixels, both here and again in onDraw.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpi = metrics.density;

        int appColor = context.getResources().getColor ( R.color.app_theme_color);

        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paint.setDither(true);
        m_paint.setStyle(Paint.Style.FILL);

        m_paint.setColor(appColor);

        // The 35dp minimum keeps short counts from shrinking the label; at density 2.0 this is 70
        // pixels.
        setMinimumWidth( (int) (DefaultMinWidth * dpi));

        setTextSize( TypedValue.COMPLEX_UNIT_DIP, 14);
        setTextColor(Color.WHITE);
        // This later call overrides the horizontal-only gravity set above, so text is centred on
        // both axes.
        setGravity(Gravity.CENTER);
        setText("0");

        // The custom typeface lookup is skipped in the layout editor preview.
        if (!isInEditMode()) {
            setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dpi = getResources().getDisplayMetrics().density;

        // The corner radius is 10dp, for example 30 pixels at density 3.0.
        float radius = DefaultRadius * dpi;
        float height = getHeight();
        RectF rect = new RectF(0, 0, getWidth(), height);
        // The background is drawn first and super then draws the text over it; in the other order
        // the fill would cover the text.
        canvas.drawRoundRect(rect, radius, radius, m_paint);
        super.onDraw(canvas);
    }

    public void setColor (int color)
    {
       // Only the background fill changes; the text colour stays white.
       m_paint.setColor(color);
        postInvalidate();
    }

    public int getColor ()
    {
        return m_paint.getColor ();
    }
}
