/*
 * Abstract base for geofence drawing modes: it builds the paints and control-point drawables that
 * subclasses draw with, sized by screen density, and converts the screen points a subclass reports
 * into map coordinates through the shared Projection. Each touch event passed to onTouch goes to a
 * scale detector, a gesture detector and a private two-finger rotation tracker, in that order.
 * These feed the abstract onTouch hooks that subclasses implement. Subclasses supply the points
 * and the drawing; this class owns only input routing and coordinate conversion.
 */
package com.pellenex.trax.main.map.geofence;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.R;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.List;

/*
 * GeofenceDrawingMode draws itself on a canvas and provides helper functionality
 * to create touch controls and convert screen coordinates to geo coordinates.
 */
public abstract class GeofenceDrawingMode {

    protected final Resources pm_resources;
    protected final Projection pm_projection;
    /**
     * Holds the display density scale factor; the stroke widths and text size below are multiplied
     * by it, so a 4f stroke is 8 pixels at density 2.
     */
    protected final float pm_dpi;
    protected final Paint pm_fillPaint;
    protected final Paint pm_strokePaint;
    protected final Paint pm_boxStrokePaint;
    protected final Paint pm_boxFillPaint;
    protected final Paint pm_textPaint;
    protected final Drawable pm_controlPoint;
    protected final Drawable pm_controlPointPressed;

    private GestureDetector m_gestureDetector;
    private ScaleGestureDetector m_scaleGestureDetector;
    private TouchDetector m_touchDetector;

    protected static final float BoxInset = 4.0f;
    protected static final float BoxRadius = 5.0f;

    @Deprecated
    protected List<float[]> m_geoPoints;

    public GeofenceDrawingMode(Context context, Projection projection) {
        // gets the resources
        Resources resources = context.getResources();
        // save the resources
        pm_resources = resources;

        // get the density dpi
        float density = resources.getDisplayMetrics().density;

        pm_projection = projection;

        // set the dpi
        pm_dpi = density;

        // Both colours are resolved once here; the fill paint reuses the stroke colour, and only
        // the box fill uses the fill colour.
        int strokecolor = ContextCompat.getColor(context, R.color.geofence_drawing_mode_stroke_color);
        int fillcolor = ContextCompat.getColor(context, R.color.geofence_drawing_mode_fill_color);

        // creates our fill paint
        pm_fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pm_fillPaint.setDither(true);
        pm_fillPaint.setStyle(Paint.Style.FILL);
        pm_fillPaint.setColor(strokecolor);
        // setAlpha must follow setColor because setColor replaces the alpha too; 60 of 255 leaves
        // the area fill about a quarter opaque.
        pm_fillPaint.setAlpha(60);

        // creates our stroke paint
        pm_strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pm_strokePaint.setDither(true);
        pm_strokePaint.setStyle(Paint.Style.STROKE);
        pm_strokePaint.setStrokeWidth(4f * pm_dpi);
        pm_strokePaint.setColor(strokecolor);
        pm_strokePaint.setStrokeJoin(Paint.Join.ROUND);
        pm_strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // creates the box stroke paint
        pm_boxStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pm_boxStrokePaint.setDither(true);
        pm_boxStrokePaint.setStyle(Paint.Style.STROKE);
        pm_boxStrokePaint.setStrokeWidth(2f * pm_dpi);
        pm_boxStrokePaint.setColor(strokecolor);
        pm_boxStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        pm_boxStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        // creates the box fill paint
        pm_boxFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pm_boxFillPaint.setDither(true);
        pm_boxFillPaint.setStyle(Paint.Style.FILL);
        pm_boxFillPaint.setColor(fillcolor);

        // creates the box text paint
        pm_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pm_textPaint.setDither(true);
        pm_textPaint.setColor(pm_resources.getColor(R.color.geofence_drawing_box_text_color));
        pm_textPaint.setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_BOLD));
        pm_textPaint.setTextSize(10.0f * pm_dpi);
        // With centre alignment, the x passed to drawText is the middle of the label rather than
        // its left edge.
        pm_textPaint.setTextAlign(Paint.Align.CENTER);

        Log.d("KAREL", "DO I GET HERE!");

        // creates our control point
        pm_controlPoint = pm_resources.getDrawable(R.drawable.ab_geofence_controlpoint);
        // The same resource is loaded a second time for the pressed look; mutate gives this copy
        // its own state, so the colour filter does not spread to pm_controlPoint, which shares
        // state with it.
        pm_controlPointPressed = pm_resources.getDrawable(R.drawable.ab_geofence_controlpoint);
        pm_controlPointPressed.mutate();
        // SRC_ATOP tints only the pixels the drawable already covers, leaving its transparent
        // surround untouched.
        pm_controlPointPressed.setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);

        // creates the gesture detector
        m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return GeofenceDrawingMode.this.onTouchSingleTap(e);
            }

            public boolean onDown(MotionEvent e) {
                return GeofenceDrawingMode.this.onTouchDown(e);
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return GeofenceDrawingMode.this.onTouchScroll(e1, e2, distanceX, distanceY);
            }
        });

        // creates the scale detector
        m_scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            public void onScaleEnd(ScaleGestureDetector detector) {
                GeofenceDrawingMode.this.onTouchScaleEnd(detector);
            }

            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return GeofenceDrawingMode.this.onTouchScaleBegin(detector);
            }

            public boolean onScale(ScaleGestureDetector detector) {
                return GeofenceDrawingMode.this.onTouchScale(detector);
            }
        });

        // creates the touch detector
        m_touchDetector = new TouchDetector();
    }

    /**
     * Returns screen-space vertices as float arrays with x at index 0 and y at index 1, the layout
     * getGeoPoints reads.
     */
    protected abstract List<float[]> getPoints();

    public LatLng[] getGeoPoints() {
        Projection projection = pm_projection;
        List<float[]> points = getPoints();
        LatLng[] latLngs = null;
        // A null list is handled the same as an empty one.
        int count = (points != null) ? points.size() : 0;

        // With no points the method returns null, not an empty array, so callers must check for
        // null.
        if (count > 0) {

            latLngs = new LatLng[count];

            // A single Point is reused for each vertex, because it is only read during each
            // conversion call.
            Point point = new Point();

            for (int i = 0; i < count; i++) {
                float[] vertice = points.get(i);

                // Coordinates are rounded to whole pixels before projection, so (10.6, 20.4)
                // becomes (11, 20).
                point.set(Math.round(vertice[0]), Math.round(vertice[1]));

                latLngs[i] = projection.fromScreenLocation(point);
            }
        }
        return latLngs;
    }

    public abstract void draw(Canvas canvas, int width, int height);

    /**
     * Every event reaches all three detectors regardless of what the earlier ones return, so one
     * gesture can fire scale, scroll and rotate hooks together.
     */
    public void onTouch(MotionEvent e) {
        m_scaleGestureDetector.onTouchEvent(e);
        m_gestureDetector.onTouchEvent(e);
        m_touchDetector.onTouchEvent(e);
    }

    protected abstract boolean onTouchScale(ScaleGestureDetector detector);

    protected abstract boolean onTouchScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

    protected abstract boolean onTouchScaleBegin(ScaleGestureDetector detector);

    protected abstract void onTouchScaleEnd(ScaleGestureDetector detector);

    /**
     * Receives the change in degrees since the previous two-finger move, not an absolute angle.
     */
    protected abstract void onTouchRotate(float degree);

    protected abstract boolean onTouchDown(MotionEvent e);

    protected abstract boolean onTouchSingleTap(MotionEvent e);

    /**
     * Called when any finger lifts or the gesture is cancelled, after both tracked pointers have
     * been cleared.
     */
    protected abstract boolean onTouchFinished(MotionEvent e);

    @Deprecated
    protected static float calculateAngle(double x1, double y1, double x2, double y2) {
        // atan2 already yields a range of -180 to 180, so points (0,0) and (1,1) give atan2(-1,-1)
        // = -135 degrees; the % 360 does not change this range.
        return (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2)) % 360;
    }

    /**
     * Tracks the first two pointer ids and reports how the angle of the line between them changes
     * on each move.
     */
    private class TouchDetector {
        private int m_pointerId1;
        private int m_pointerId2;

        private boolean m_firstTouch;

        private float m_angle;
        private float m_angle1;
        private float m_angle2;

        public TouchDetector() {
            m_pointerId1 = -1;
            m_pointerId2 = -1;
            m_firstTouch = false;

            m_angle = 0f;
            m_angle1 = 0f;
            m_angle2 = 0f;
        }

        public void onTouchEvent(MotionEvent e) {
            // gets the events action
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    m_pointerId1 = e.getPointerId(0);
                    m_firstTouch = true;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The id comes from the action index, because the new finger need not be at
                    // index 0.
                    m_pointerId2 = e.getPointerId(e.getActionIndex());
                    m_firstTouch = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    // Both ids are cleared even when only one finger lifts, so rotation stops
                    // until both ids have been set again by new down events.
                    m_pointerId1 = -1;
                    m_pointerId2 = -1;
                    GeofenceDrawingMode.this.onTouchFinished(e);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Rotation is measured only while both ids are known and exactly two pointers
                    // are down.
                    if (m_pointerId1 != -1 && m_pointerId2 != -1) {
                        int count = e.getPointerCount();
                        if (count == 2) {
                            float x1 = e.getX(e.findPointerIndex(m_pointerId1));
                            float y1 = e.getY(e.findPointerIndex(m_pointerId1));

                            float x2 = e.getX(e.findPointerIndex(m_pointerId2));
                            float y2 = e.getY(e.findPointerIndex(m_pointerId2));

                            // The first move after a down records a baseline angle and reports 0,
                            // so placing a finger does not cause a jump.
                            if (m_firstTouch) {
                                m_angle = 0f;
                                m_firstTouch = false;
                                m_angle1 = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2)) % 360;
                            } else {
                                m_angle2 = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2)) % 360;
                                // The baseline then moves to the new angle, so each call gets an
                                // increment: going from 30 to 45 degrees reports 15.
                                m_angle = (m_angle2 - m_angle1);
                                m_angle1 = m_angle2;
                            }
                            GeofenceDrawingMode.this.onTouchRotate(m_angle);
                        }
                    }
                    break;
                // Other actions, such as hover events, are ignored.
                default:
            }
        }
    }
}
