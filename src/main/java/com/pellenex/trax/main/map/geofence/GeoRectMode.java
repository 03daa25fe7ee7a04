/*
 * Lets the user draw and edit a four-cornered geofence on screen. Corners are stored in m_points
 * in top-left, top-right, bottom-right, bottom-left order, relative to a pan offset that draw,
 * hit-testing and getPoints add back. A touch down picks a corner within 20 dp; scrolling then
 * moves that corner and re-projects its two neighbours so the shape stays rectangular. Scrolling
 * with no corner picked pans the whole shape. A pinch scales and rotates a snapshot of the corners
 * about their bounding-box center, using angles fed by onTouchRotate, and draw labels each edge
 * with its ground length from the map projection.
 */
package com.pellenex.trax.main.map.geofence;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.ValueFormat;

import java.util.ArrayList;
import java.util.List;

public class GeoRectMode extends GeofenceDrawingMode {
    /**
     * Reused for every scale event; setScale resets it each time.
     */
    private Matrix m_matrix = new Matrix();
    /**
     * Flat x,y arrays sized at scale begin: the untouched corner snapshot, and the buffer the
     * matrix writes into.
     */
    private float[] m_postScalePoints;
    private float[] m_preScalePoints;
    /**
     * Pan offset in pixels, added to every stored corner when drawing, hit-testing and exporting.
     */
    private float m_xOffset;
    private float m_yOffset;
    private List<float[]> m_points = new ArrayList<>(4);
    /**
     * Rotation in degrees accumulated during the current pinch; cleared at scale end.
     */
    private float m_angle;
    /**
     * True between a successful scale begin and scale end; corner picking is skipped meanwhile.
     */
    private boolean m_isScaling;
    private float[] m_centroid = new float[]{0, 0};
    /**
     * Index of the corner being dragged, or -1 when a scroll pans the shape.
     */
    private int m_movePointIndex = -1;

    /**
     * Constructor for GeoRectMode class.
     *
     * @param context    Current running context
     * @param projection Current map projection
     */
    public GeoRectMode(Context context, Projection projection) {
        super(context, projection);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Initial rectangle: the display minus 20 dp at the bottom, inset to its middle quarter
        // horizontally and by 48 dp plus 12.7% of the height vertically. E.g. 1080x1920 at density
        // 3 gives 1080x1860, inset by 405 and 388, so the corners run from (405,388) to
        // (675,1472).
        Rect rect = new Rect(0, 0, displayMetrics.widthPixels,
                Math.round((float) displayMetrics.heightPixels - 20 * displayMetrics.density));
        rect.inset(Math.round(displayMetrics.widthPixels * 0.375f),
                Math.round(48 * displayMetrics.density + displayMetrics.heightPixels * 0.127f));

        m_points.add(new float[]{rect.left, rect.top});
        m_points.add(new float[]{rect.right, rect.top});
        m_points.add(new float[]{rect.right, rect.bottom});
        m_points.add(new float[]{rect.left, rect.bottom});
    }

    @Override
    public void draw(Canvas canvas, int width, int height) {
        int movePointIndex = m_movePointIndex;
        Object[] points = m_points.toArray();
        int len = points.length;
        float xOffset = m_xOffset;
        float yOffset = m_yOffset;
        Paint fillPaint = pm_fillPaint;
        Paint strokePaint = pm_strokePaint;
        float[] point = (float[]) points[0];
        Path path = new Path();
        path.moveTo(point[0] + xOffset, point[1] + yOffset);
        for (int i = 1; i < len; i++) {
            point = (float[]) points[i];
            path.lineTo(point[0] + xOffset, point[1] + yOffset);
        }
        path.close();
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);

        Paint textPaint = pm_textPaint;
        Paint boxFillPaint = pm_boxFillPaint;
        Paint boxStrokePaint = pm_boxStrokePaint;
        Resources resources = pm_resources;
        Projection projection = pm_projection;
        float density = pm_dpi;
        float inset = -4 * density;
        float radius = 5 * density;
        float textOffsetY = textPaint.descent() + textPaint.ascent() + textPaint.getTextSize();
        Rect bounds = new Rect();
        RectF boxRect = new RectF();
        Point point1 = new Point();
        Point point2 = new Point();

        double l;
        // Each pass labels the edge from corner i to the next corner, wrapping the last corner
        // back to the first.
        for (int i = 0; i < len; i++) {
            point = (float[]) points[i % len];
            float x1 = point[0] + xOffset;
            float y1 = point[1] + yOffset;
            point = (float[]) points[(i + 1) % len];
            float x2 = point[0] + xOffset;
            float y2 = point[1] + yOffset;
            point1.set(Math.round(x1), Math.round(y1));
            point2.set(Math.round(x2), Math.round(y2));

            // Edge length in meters comes from projecting both rounded screen ends to LatLng, so
            // it follows the current map zoom.
            LatLng pLatLng1 = projection.fromScreenLocation(point1);
            LatLng pLatLng2 = projection.fromScreenLocation(point2);
            l = MapUtils.calculateDistance(pLatLng1.latitude,
                    pLatLng1.longitude, pLatLng2.latitude, pLatLng2.longitude);
            String formattedText = ValueFormat.formatDistance(resources, l);

            textPaint.getTextBounds(formattedText, 0, formattedText.length(), bounds);
            boxRect.set(bounds);
            boxRect.inset(inset, inset);
            float w = boxRect.width();
            // The box is centered on the origin so that, after the canvas is translated and
            // rotated, it sits centered on the edge midpoint.
            boxRect.offsetTo(-w / 2, -boxRect.height() / 2);
            double lineLength = Math.hypot(x1 - x2, y1 - y2);
            // Only label edges long enough to hold the distance box
            if (lineLength >= w) {
                canvas.save();
                canvas.translate((x1 + x2) / 2, (y1 + y2) / 2);
                float angle = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
                // Angles outside -90..90 are turned by 180 degrees so the label text never reads
                // upside down; e.g. 180 becomes 360, the same as 0.
                if (angle < -90 || angle > 90) angle += 180;
                canvas.rotate(angle);
                canvas.drawRoundRect(boxRect, radius, radius, boxFillPaint);
                canvas.drawRoundRect(boxRect, radius, radius, boxStrokePaint);
                canvas.drawText(formattedText, 0, textOffsetY, textPaint);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchDown(MotionEvent e) {
        // During a pinch no corner is picked, so the scale gesture is not turned into a corner
        // drag.
        if (!m_isScaling) {
            m_movePointIndex = -1;
            float x1 = e.getX() - m_xOffset;
            float y1 = e.getY() - m_yOffset;
            float criteria = 20 * pm_dpi;
            List<float[]> points = m_points;
            // The touch is converted into stored, unoffset coordinates, and corners are checked
            // from last to first, so when two lie within 20 dp the higher index wins.
            for (int i = points.size() - 1; i >= 0; i--) {
                float[] p = points.get(i);
                double h = Math.hypot(x1 - p[0], y1 - p[1]);
                if (criteria >= h) {
                    m_movePointIndex = i;
                    break;
                }
            }
        }
        // Always returns true, whether or not a corner was hit.
        return true;
    }

    @Override
    public boolean onTouchSingleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchFinished(MotionEvent e) {
        // Lifting the finger ends any corner drag, so the next scroll pans unless a new corner is
        // picked.
        m_movePointIndex = -1;
        return false;
    }

    @Override
    public boolean onTouchScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
        int movePointIndex = m_movePointIndex;
        List<float[]> points = m_points;
        if (movePointIndex > -1) {
            float[] point;
            point = points.get(movePointIndex);
            // Scroll distances are subtracted so the corner follows the finger; a new array
            // replaces the stored one rather than editing it.
            point = new float[]{point[0] - distX, point[1] - distY};
            points.set(movePointIndex, point);

            float[] tl = points.get(0);
            float[] tr = points.get(1);
            float[] br = points.get(2);
            float[] bl = points.get(3);
            float[] dstPoint;
            // Project the moved corner onto the adjacent edges to keep the shape rectangular
            switch (movePointIndex) {
                // In each case the corner opposite the moved one stays fixed, and the two
                // neighbours become feet of perpendiculars from the moved corner onto the edges
                // through that fixed corner. The guarded neighbour is left alone when its foot
                // lands exactly on the fixed corner, which would shrink an edge to zero length.
                case 0: {
                    dstPoint = PointUtils.intersection(point, tr, br);
                    points.set(1, dstPoint);

                    dstPoint = PointUtils.intersection(point, br, bl);
                    if (dstPoint[0] != br[0] || dstPoint[1] != br[1]) {
                        points.set(3, dstPoint);
                    }
                    break;
                }
                case 1: {
                    dstPoint = PointUtils.intersection(point, br, bl);
                    if (dstPoint[0] != bl[0] || dstPoint[1] != bl[1]) {
                        points.set(2, dstPoint);
                    }

                    dstPoint = PointUtils.intersection(point, tl, bl);
                    points.set(0, dstPoint);
                    break;
                }
                case 2: {
                    dstPoint = PointUtils.intersection(point, tr, tl);
                    if (dstPoint[0] != tl[0] || dstPoint[1] != tl[1]) {
                        points.set(1, dstPoint);
                    }
                    dstPoint = PointUtils.intersection(point, tl, bl);
                    points.set(3, dstPoint);
                    break;
                }
                case 3: {
                    dstPoint = PointUtils.intersection(point, tr, tl);
                    if (dstPoint[0] != tr[0] || dstPoint[1] != tr[1]) {
                        points.set(0, dstPoint);
                    }
                    dstPoint = PointUtils.intersection(point, tr, br);
                    points.set(2, dstPoint);
                    break;
                }
            }
        } else {
            m_xOffset -= distX;
            m_yOffset -= distY;
        }
        return false;
    }

    @Override
    public boolean onTouchScaleBegin(ScaleGestureDetector detector) {
        List<float[]> points = m_points;
        int len = points.size();
        // Scaling starts only with at least three corners and no corner drag in progress; the
        // bounding-box center of the corners becomes the fixed pivot.
        if (len > 2 && m_movePointIndex < 0) {
            m_isScaling = true;
            m_preScalePoints = new float[len * 2];
            m_postScalePoints = new float[len * 2];
            float[] point = points.get(0);
            // The box starts as the single first corner and grows by union with each corner.
            RectF scopeRectF = new RectF(point[0], point[1], point[0], point[1]);
            float[] points1 = m_preScalePoints;
            for (int i = 0; i < len; i++) {
                point = points.get(i);
                points1[i * 2] = point[0];
                points1[i * 2 + 1] = point[1];
                scopeRectF.union(point[0], point[1]);
            }
            m_centroid[0] = scopeRectF.centerX();
            m_centroid[1] = scopeRectF.centerY();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        float minScaleFactor = 0.2f;
        // The scale factor is floored at 0.2, with no upper limit.
        if (scaleFactor < minScaleFactor) {
            scaleFactor = minScaleFactor;
        }
        float[] centroid = m_centroid;
        Matrix matrix = m_matrix;
        // Scale, then rotation, are applied about the pivot to the snapshot taken at scale begin,
        // not to the current corners, so each event sets an absolute transform instead of
        // compounding the previous one.
        matrix.setScale(scaleFactor, scaleFactor, centroid[0], centroid[1]);
        matrix.postRotate(m_angle, centroid[0], centroid[1]);
        float[] postScalePoints = m_postScalePoints;
        matrix.mapPoints(postScalePoints, m_preScalePoints);
        List<float[]> points = m_points;
        int len = points.size();
        for (int i = 0; i < len; i++) {
            points.set(i, new float[]{postScalePoints[i * 2], postScalePoints[i * 2 + 1]});
        }
        return false;
    }

    @Override
    public void onTouchScaleEnd(ScaleGestureDetector detector) {
        m_isScaling = false;
        // Resetting the angle confines rotation to one pinch; its effect is already baked into the
        // corners.
        m_angle = 0;
    }

    @Override
    public void onTouchRotate(float degrees) {
        // Accumulates degrees and wraps past 360, e.g. 350 + 20 gives 10. Java's % keeps the sign,
        // so a negative total stays negative.
        m_angle = (degrees + m_angle) % 360;
    }

    @Override
    public List<float[]> getPoints() {
        // Returns fresh arrays in screen coordinates with the pan offset added, so callers do not
        // share the stored corners.
        List<float[]> points = new ArrayList<>();
        float xOffset = this.m_xOffset;
        float yOffset = this.m_yOffset;
        for (float[] mPoint : m_points) {
            points.add(new float[]{mPoint[0] + xOffset, mPoint[1] + yOffset});
        }
        return points;
    }

    public static final class PointUtils {
        // Foot of the perpendicular from point onto the line through endP1 and endP2
        public static final float[] intersection(float[] point, float[] endP1, float[] endP2) {
            float[] returnValue = new float[2];
            // Exact float equality detects vertical and horizontal lines, where the foot takes one
            // coordinate from the line and the other from the point. Otherwise the line y = k1·x +
            // m1 is met by its perpendicular through the point, with slope −1/k1; e.g. line
            // (0,0)–(2,2) and point (2,0) give (1,1).
            if (endP1[0] == endP2[0]) {
                returnValue[0] = endP1[0];
                returnValue[1] = point[1];
            } else if (endP1[1] == endP2[1]) {
                returnValue[0] = point[0];
                returnValue[1] = endP1[1];
            } else {
                float k1 = (endP2[1] - endP1[1]) / (endP2[0] - endP1[0]);
                float m1 = endP1[1] - k1 * endP1[0];
                float k2 = -1 / k1;
                float m2 = point[1] - k2 * point[0];
                float x = (m2 - m1) / (k1 - k2);
                float y = k2 * x + m2;
                returnValue[0] = x;
                returnValue[1] = y;
            }
            return returnValue;
        }
    }
}
