/*
 * Creates tinted images: a recolored copy of a bitmap, a checked/pressed state drawable whose
 * pressed states carry a tint, and a compat-wrapped tinted drawable. The toggle drawable wraps
 * each state's image in an InternalLayerDrawable. That wrapper reapplies its tint to the image
 * whenever a color filter is set, and it keeps its alpha fixed.
 */
package com.pellenex.trax.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public final class DrawableUtils {
    /**
     * A minus sign means the state must be off, so each of these four arrays matches exactly one
     * checked/pressed combination.
     */
    private static final int[] StateNormal = new int[] { -android.R.attr.state_checked, -android.R.attr.state_pressed };
    private static final int[] StateNormalPressed = new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed };
    private static final int[] StateChecked = new int[] { android.R.attr.state_checked, -android.R.attr.state_pressed };
    private static final int[] StateCheckedPressed = new int[] { android.R.attr.state_checked, android.R.attr.state_pressed };

    /**
     * Replaces Image color with new given Color
     *
     * @param sourceBitmap Original Image
     * @param color        New Color for Image
     * @return Returns Replaced Image
     */
    public static Bitmap changeImageColor(Bitmap sourceBitmap, int color) {
        // Draws into a new ARGB_8888 bitmap and leaves the source bitmap unchanged.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Multiplies each RGB channel by the matching channel of color over 255, so white pixels
        // take on the color, dark pixels stay dark and alpha is kept.
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        return resultBitmap;
    }

    public static final Drawable createToggleButtonDrawable(Resources res, int normalResID, int checkedResID, int pressedTint) {
        StateListDrawable stateDrawable = new StateListDrawable();

        Drawable drawable;
        Drawable layerDrawable;

        // state checked & pressed
        drawable = res.getDrawable(checkedResID);
        // The pressed states get pressedTint, while the unpressed ones pass 0, which means no
        // tint.
        layerDrawable = new DrawableUtils.InternalLayerDrawable(new Drawable[] { drawable }, pressedTint);
        stateDrawable.addState(StateCheckedPressed, layerDrawable);

        // state checked
        drawable = res.getDrawable(checkedResID);
        layerDrawable = new DrawableUtils.InternalLayerDrawable(new Drawable[] { drawable }, 0);
        stateDrawable.addState(StateChecked, layerDrawable);

        // state normal & pressed
        drawable = res.getDrawable(normalResID);
        layerDrawable = new DrawableUtils.InternalLayerDrawable(new Drawable[] { drawable }, pressedTint);
        stateDrawable.addState(StateNormalPressed, layerDrawable);

        // state normal
        drawable = res.getDrawable(normalResID);
        layerDrawable = new DrawableUtils.InternalLayerDrawable(new Drawable[] { drawable }, 0);
        stateDrawable.addState(StateNormal, layerDrawable);

        return stateDrawable;
    }

    /**
     * The tint is set on the mutated wrapper so it is not shared with other drawables loaded from
     * the same resource; the wrapper is returned for drawing.
     */
    public static Drawable tintDrawable(Drawable drawable, int colour) {
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable.mutate(), colour);
        return wrapDrawable;
    }

    private static class InternalLayerDrawable extends LayerDrawable {
        /**
         * m_alpha stays fully opaque when the two-argument constructor is used.
         */
        private int m_maskTint, m_alpha = 0xFF;

        public InternalLayerDrawable(Drawable[] layers, int maskTint) {
            super(layers);
            m_maskTint = maskTint;

            // call setColorFilter so that initial color is respected
            setColorFilter(null);
        }

        public InternalLayerDrawable(Drawable[] layers, int maskTint, int alpha) {
            super(layers);
            m_maskTint = maskTint;
            m_alpha = alpha;

            // call setColorFilter so that initial color is respected
            setColorFilter(null);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            super.setColorFilter(cf);
            // SRC_ATOP paints the tint only over the image's opaque pixels and replaces the passed
            // filter on the first layer, the only one created in this class; with a tint of 0 the
            // passed filter stays.
            if (m_maskTint != 0) {
                getDrawable(0).setColorFilter(m_maskTint, PorterDuff.Mode.SRC_ATOP);
            }
        }

        /**
         * Alpha requested by containers such as the state list is discarded, so the image always
         * draws at m_alpha.
         */
        @Override
        public void setAlpha(int alpha) {
            // ignore the given alpha and keep the fixed one
            super.setAlpha(m_alpha);
        }
    }
}
