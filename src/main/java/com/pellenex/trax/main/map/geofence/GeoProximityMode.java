/*
 * Draws a circular proximity geofence fixed at the center of the map view, lets a pinch resize it,
 * and labels it with its radius as a formatted distance. The radius is kept both in screen pixels
 * and in meters. setRadiusInMeters clears the pixel radius, so the next draw derives pixels from
 * meters through the map projection. Any positive pixel radius, from the default or from scaling,
 * makes draw recompute meters from pixels instead, so the meter value only catches up with a pinch
 * on the next redraw. Drag and tap callbacks do nothing and return false.
 */
package com.pellenex.trax.main.map.geofence;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.ValueFormat;

import java.util.ArrayList;
import java.util.List;

public class GeoProximityMode extends GeofenceDrawingMode {
    /**
     * Pixel radius captured at scale begin; each scale event multiplies this value rather than the
     * current radius.
     */
    private float m_srcRadius;
    /**
     * Pixel length of 50 meters at the current projection, set only when draw converts meters to
     * pixels; it bounds the pinch range.
     */
    private float m_minRadius;
    /**
     * Radius in screen pixels; 0 means unknown, which makes draw derive it from m_radiusInMeters.
     */
    private float m_radius;

    private float m_radiusInMeters;

    /**
     * Constructor for GeoProximityMode class.
     *
     * @param context    Current running context
     * @param projection Current map projection
     */
    public GeoProximityMode(Context context, Projection projection) {
        super(context, projection);
    }

    /**
     * Get radius length in meters
     *
     * @return radius length
     */
    public float getRadiusInMeters() {
        return m_radiusInMeters;
    }

    /**
     * Set radius length in meters
     *
     * @param radiusInMeters radius length
     */
    public void setRadiusInMeters(float radiusInMeters) {
        // Zeroing the pixel radius forces the next draw into the meters-to-pixels branch, so the
        // new meter value is not overwritten by a stale pixel radius.
        m_radiusInMeters = radiusInMeters;
        m_radius = 0;
    }

    @Override
    public void draw(Canvas can, int width, int height) {
        float x = width / 2.0f;
        float y = height / 2.0f;
        float radiusInMeters = m_radiusInMeters;
        float radius = m_radius;
        // With no meter radius yet, a quarter of the view width is used, e.g. 270 px on a 1080 px
        // wide view; this default is not stored in m_radius.
        if (radiusInMeters <= 0) radius = width / 4.0f;

        Projection projection = pm_projection;
        Point point = new Point();
        point.set(Math.round(x), Math.round(y));
        LatLng latLngCoordinates = projection.fromScreenLocation(point);
        // A known pixel radius wins: the point that many pixels right of center is projected to
        // LatLng, and its distance from the center becomes the stored meter radius.
        if (radius > 0) {
            point.offset(Math.round(radius), 0);
            LatLng pLatLng = projection.fromScreenLocation(point);
            radiusInMeters = MapUtils.calculateDistance(latLngCoordinates.latitude,
                    latLngCoordinates.longitude, pLatLng.latitude, pLatLng.longitude);
            m_radiusInMeters = radiusInMeters;
        } else {
            double[] coordinates = new double[]{latLngCoordinates.latitude,
                    latLngCoordinates.longitude};
            // Otherwise the center is offset by the meter radius via MapUtils and projected back
            // to the screen, and only the horizontal screen distance is kept as the pixel radius.
            MapUtils.offsetCoordinates(coordinates, 0, radiusInMeters);
            LatLng pLatLng = new LatLng(coordinates[0], coordinates[1]);
            point = projection.toScreenLocation(pLatLng);
            radius = (float) Math.hypot(x - point.x, 0);
            m_radius = radius;

            // Minimum radius corresponds to 50 meters on screen
            coordinates = new double[]{latLngCoordinates.latitude, latLngCoordinates.longitude};
            MapUtils.offsetCoordinates(coordinates, 0, 50);
            pLatLng = new LatLng(coordinates[0], coordinates[1]);
            point = projection.toScreenLocation(pLatLng);
            m_minRadius = (float) Math.hypot(x - point.x, 0);
        }
        Paint fillPaint = pm_fillPaint;
        Paint strokePaint = pm_strokePaint;
        can.drawCircle(x, y, radius, fillPaint);
        can.drawCircle(x, y, radius, strokePaint);
        can.drawLine(x, y, x + radius, y, strokePaint);

        Paint textPaint = pm_textPaint;
        Paint boxFillPaint = pm_boxFillPaint;
        Paint boxStrokePaint = pm_boxStrokePaint;
        Resources resources = pm_resources;
        float density = pm_dpi;
        // The negative inset grows the text bounds by 4 dp on each side to form the label box.
        float inset = -4 * density;
        float radiusBox = 5 * density;
        float offsetToSide = 20 * density;
        float textOffsetY = textPaint.descent() + textPaint.ascent() + textPaint.getTextSize();
        Rect bounds = new Rect();
        RectF boxRect = new RectF();
        String formattedText = ValueFormat.formatDistance(resources, radiusInMeters);
        textPaint.getTextBounds(formattedText, 0, formattedText.length(), bounds);
        boxRect.set(bounds);
        boxRect.inset(inset, inset);
        // The label box starts 20 dp right of the center and is vertically centered on it, so it
        // sits over the drawn radius line.
        boxRect.offsetTo(offsetToSide + x, -boxRect.height() / 2 + y);
        can.drawRoundRect(boxRect, radiusBox, radiusBox, boxFillPaint);
        can.drawRoundRect(boxRect, radiusBox, radiusBox, boxStrokePaint);
        can.drawText(formattedText, boxRect.centerX(), boxRect.centerY() + textOffsetY, textPaint);
    }

    @Override
    public boolean onTouchDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchSingleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchFinished(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
        return false;
    }

    @Override
    public boolean onTouchScaleBegin(ScaleGestureDetector detector) {
        // Scaling is accepted only once a pixel radius exists, that is, after a draw has computed
        // one from meters.
        m_srcRadius = m_radius;
        return m_radius > 0;
    }

    @Override
    public boolean onTouchScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        float density = pm_dpi;
        // The lower bound is the larger of 5 dp and the 50 m length, and the upper bound is five
        // times the 50 m length; the lower bound is applied last and wins if they cross. E.g.
        // m_minRadius 40 px at density 2 gives 40–200 px, so srcRadius 100 with factor 3 yields
        // 200.
        float minRadius = Math.max(m_minRadius, 5 * density);
        float maxRadius = m_minRadius * 5;
        m_radius = Math.max(minRadius, Math.min(m_srcRadius * scaleFactor, maxRadius));
        return false;
    }

    @Override
    public void onTouchScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public void onTouchRotate(float degrees) {

    }

    @Override
    public List<float[]> getPoints() {
        List<float[]> points = new ArrayList<>();
        float[] f = new float[2];
        points.add(f);
        return points;
    }
}
