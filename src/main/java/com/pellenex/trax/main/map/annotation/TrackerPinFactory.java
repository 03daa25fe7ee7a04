/*
 * Draws a round map pin bitmap for a tracker and wraps it as a marker icon. Three passes share one
 * Paint: a filled disc, an inner disc in the tracker's own colour, then an outline ring on the
 * outer radius. The caller still has to set the marker position.
 */
package com.pellenex.trax.main.map.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.utils.ColorUtils;

public class TrackerPinFactory {
    public static final MarkerOptions createPin(Context context, Tracker tracker) {
        Resources res = context.getResources();
        // The bitmap side is 2.5 × the pin radius: with a radius of 10 px the bitmap is 25 px
        // square, centre 12.5, and the 20 px disc leaves 2.5 px of margin each side for the border
        // stroke.
        float radius = context.getResources().getDimension(R.dimen.tracker_pin_radius) * 2.5f;
        float center = radius/2;
        Bitmap bitmap = Bitmap.createBitmap((int) radius, (int) radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // Fill
        paint.setColor(res.getColor(R.color.tracker_pin_color_fill));
        paint.setAntiAlias(true);
        // Stroke width has no effect on the FILL passes; it is set here for the STROKE pass later.
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.tracker_pin_stroke_width));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, center, context.getResources().getDimension(R.dimen.tracker_pin_radius), paint);

        // inner circle
        paint.setColor(ColorUtils.parseColor(tracker.getColorString()));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, center, context.getResources().getDimension(R.dimen.tracker_pin_radius_inner), paint);

        // boarder
        paint.setColor(res.getColor(R.color.tracker_pin_color_stroke));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The border uses the same radius as the fill; the stroke is centred on that edge, so half
        // of it falls in the margin outside the disc.
        canvas.drawCircle(center, center, context.getResources().getDimension(R.dimen.tracker_pin_radius), paint);

        // pin
        MarkerOptions result = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        bitmap.recycle();

        return result;
    }
}
