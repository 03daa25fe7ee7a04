/*
 * Draws a right-aligned row of dots, one for each colour in m_dotColors. When not all dots fit the
 * width, a grey rounded "+N" badge is drawn at the right edge and only as many dots as fit to its
 * left are shown, taken from the start of the list. onDraw finds that count by measuring the badge
 * and the room it leaves, repeating until the count stops changing.
 */
package com.pellenex.trax.foundation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows a horizontal row of colored dots, with a "+N" counter
 * when not all dots fit.
 */
public class TrackerDotsView extends View {

    private static final float DefaultDotRadius = 5.0f;
    private static final float DefaultDotMargin = 3.0f;
    private static final float DefaultCounterTextPadHori = 2.0f;
    private static final float DefaultCounterTextPadVert = 2.0f;

    private Paint m_dotPaint;
    private TextPaint m_textPaint;
    private List<Integer> m_dotColors = new ArrayList<>();

    public TrackerDotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    public TrackerDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public TrackerDotsView(Context context) {
        super(context);
        setupView(context);
    }

    private void setupView(Context context) {
        setDrawingCacheEnabled(true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpi = metrics.density;

        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        m_dotPaint = dotPaint;
        dotPaint.setStyle(Paint.Style.FILL);

        final TextPaint textPaint = new TextPaint(
                Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        m_textPaint = textPaint;
        textPaint.setColor(Color.WHITE);
        // The counter text is 9dp high.
        textPaint.setTextSize(9 * dpi);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (!isInEditMode()) {
            textPaint.setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_BOLD));
        } else {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Sample colours shown only in the layout editor preview.
            Collections.addAll(m_dotColors,
                    -19815,
                    -2621440,
                    -49408,
                    -27866,
                    -14042,
                    -13848064,
                    -16721757,
                    -16731470,
                    -16723201,
                    -16737569,
                    -16776961,
                    -8487196,
                    -4689153,
                    -4259585,
                    -1730049,
                    -45825);
        }
    }

    public void setDotColors(List<Integer> colors) {
        // Colours are copied into the view's own list, and null clears it.
        final List<Integer> dotColors = m_dotColors;
        dotColors.clear();
        if (colors != null) {
            dotColors.addAll(colors);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Nothing is drawn before the view has a size.
        if (width <= 0 || height <= 0) {
            return;
        }

        int dotsCount = m_dotColors.size();
        Paint dotPaint = m_dotPaint;
        TextPaint textPaint = m_textPaint;
        float dpi = getResources().getDisplayMetrics().density;
        float dotSize = DefaultDotRadius * 2 * dpi;
        float spaceSize = dotSize + DefaultDotMargin * dpi;
        // Offset added to the badge's centre y to place the text baseline.
        float textDrop = textPaint.ascent() + textPaint.descent() + textPaint.getTextSize();
        // Right edge of the dot row; it starts at the full width and moves left once the badge
        // takes room.
        float offsetX = width;

        // render counter first
        int maxDots = dotsCount;
        RectF dotRect = new RectF(0, (height - dotSize) * 0.5f, 0, (height + dotSize) * 0.5f);

        while (true) {
            // Each dot takes dotSize plus a margin, but the last one needs no margin, so a
            // leftover of at least one dot adds one more. At density 1.0 the dot is 10 and the
            // step is 13; a width of 100 gives 7 from the division, and the remainder of 9 is
            // under 10, so the capacity is 7.
            int dotsCapacity = (int) (offsetX / spaceSize);
            if ((offsetX % spaceSize) >= dotSize) {
                dotsCapacity++;
            }
            if (dotsCount <= dotsCapacity) {
                break;
            }
            // render counter
            int previousMaxDots = maxDots;
            maxDots = dotsCapacity;
            // Count of hidden dots, shown as "+N".
            int counter = dotsCount - dotsCapacity;
            String counterString = String.format(Locale.getDefault(), "+%d", counter);
            Rect textRect = new Rect();
            textPaint.getTextBounds(counterString, 0, counterString.length(), textRect);
            RectF counterRect = new RectF(textRect);
            // A negative inset grows the text bounds by 4dp on each side, 8dp per axis in all.
            counterRect.inset(-DefaultCounterTextPadHori * dpi * 2, -DefaultCounterTextPadVert * dpi * 2);

            // The dots must end left of the badge, with one margin between them.
            offsetX = width - counterRect.width() - DefaultDotMargin * dpi;
            // Worked case: 10 dots in a width of 100 fit 7, so the badge reads "+3". With a
            // 20-pixel badge the row ends at 77 and holds 6 (5 full steps, remainder 12 ≥ 10). The
            // count changed, so the loop repeats with "+4", which still fits 6; the count is now
            // steady and the badge is drawn.
            if (previousMaxDots != maxDots) {
                // number of visible dots changed, measure again with the counter in place
                continue;
            }
            counterRect.offsetTo(offsetX + DefaultDotMargin * dpi, (height - counterRect.height()) * 0.5f);
            float corner = counterRect.height() * 0.5f;
            // The dot paint is reused for the badge; each dot below sets its own colour.
            dotPaint.setColor(0xff666666);
            canvas.drawRoundRect(counterRect, corner, corner, dotPaint);
            canvas.drawText(counterString,
                    counterRect.centerX(),
                    counterRect.centerY() + textDrop, textPaint);
            break;
        }

        for (int i = 0; i < maxDots; i++) {
            // Dots are laid out from the right, so the last one shown ends at offsetX and each
            // earlier one steps left by spaceSize.
            dotRect.left = offsetX - (maxDots - i - 1) * spaceSize - dotSize;
            dotRect.right = dotRect.left + dotSize;
            dotPaint.setColor(m_dotColors.get(i));
            canvas.drawOval(dotRect, dotPaint);
        }
    }

}
