/*
 * Lets the user trace a freehand geofence with one finger, then pan, pinch and rotate it on the
 * map overlay. While tracing, each scroll event appends a screen point to m_points. On lift the
 * trace is thinned by PointUtils.simplifyPointArray, the shape is marked done and the listener is
 * told once. After that, scrolls pan through m_xOffset/m_yOffset, and a pinch maps a snapshot
 * taken in onTouchScaleBegin through a scale-and-rotate matrix around the bounding-box centre.
 * draw and getPoints both add the offsets to the stored points, so the stored points never carry
 * the pan.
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
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.ValueFormat;

import java.util.ArrayList;
import java.util.List;

public class GeoFreeMode extends GeofenceDrawingMode {
    /**
     * Ramer–Douglas–Peucker line thinning on [x, y] pairs, applied once a freehand trace is
     * finished.
     */
    private static final class PointUtils {
        /**
         * Keeps the point farthest from the chord between the first and last points when it is at
         * least tolerance away, then recurses on both halves; otherwise only the two ends are
         * kept. For (0,0),(5,10),(10,0) with tolerance 5 the middle point is 10 away, so all three
         * stay; with tolerance 12 only (0,0),(10,0) remain. An empty list is returned as is; other
         * input yields a new ArrayList that shares the float[] arrays of the input.
         */
        public static List<float[]> simplifyPointArray(List<float[]> points, float tolerance) {
            List<float[]> returnValue;
            if (points.size() != 0) {
                int lastPointIndex = points.size() - 1;
                float[] initialPoint = points.get(0);
                float[] finalPoint = points.get(lastPointIndex);
                int PointIndexOfMaxDistance = 0;
                float maxDistance = 0;
                // Only interior points are measured; the two ends are kept in every branch.
                for (int i = 1; i < lastPointIndex; i++) {
                    float[] referencePoint = points.get(i);
                    float distance = (float) distancePointLine(referencePoint, initialPoint, finalPoint);
                    if (distance > maxDistance) {
                        maxDistance = distance;
                        PointIndexOfMaxDistance = i;
                    }
                }
                if (maxDistance >= tolerance) {
                    // Both halves are subList views on the same backing list and share the
                    // farthest point as an end.
                    List<float[]> points1 = points.subList(0, PointIndexOfMaxDistance + 1);
                    List<float[]> points2 = points.subList(PointIndexOfMaxDistance, lastPointIndex + 1);
                    List<float[]> returnValue1 = simplifyPointArray(points1, tolerance);
                    List<float[]> returnValue2 = simplifyPointArray(points2, tolerance);
                    returnValue = new ArrayList<float[]>();
                    // The farthest point ends the first half and starts the second; it is kept once.
                    returnValue.addAll(returnValue1.subList(0, returnValue1.size() - 1));
                    returnValue.addAll(returnValue2);
                } else {
                    returnValue = new ArrayList<float[]>();
                    returnValue.add(initialPoint);
                    returnValue.add(finalPoint);
                }
                points = returnValue;
            }
            return points;
        }

        private static double distancePointPoint(float[] p1, float[] p2) {
            double returnValue = 0d;
            double dx = p1[0] - p2[0];
            double dy = p1[1] - p2[1];
            returnValue = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            return returnValue;
        }

        /**
         * Distance from p to the segment AB, not the infinite line: r is where p projects along AB
         * (0 at A, 1 at B), so projections before A or past B fall back to the distance to that
         * end.
         */
        private static double distancePointLine(float[] p, float[] A, float[] B) {
            double returnValue = 0d;

            // if start and end point coincide
            if (A[0] == B[0] && A[1] == B[1])
                returnValue = distancePointPoint(p, A);
            else {
                double s = 0d;
                double r = ((p[0] - A[0]) * (B[0] - A[0]) + (p[1] - A[1]) * (B[1] - A[1])) / ((B[0] - A[0]) * (B[0] - A[0]) + (B[1] - A[1]) * (B[1] - A[1]));
                if (r <= 0)
                    returnValue = distancePointPoint(p, A);
                else if (r >= 1)
                    returnValue = distancePointPoint(p, B);
                else {
                    // s is the cross product over |AB|², so |s|·|AB| is the perpendicular
                    // distance. For p=(5,10), A=(0,0), B=(10,0): r = 50/100 = 0.5, s = -100/100 =
                    // -1 and the result is 1·10 = 10.
                    s = ((A[1] - p[1]) * (B[0] - A[0]) - (A[0] - p[0]) * (B[1] - A[1])) / ((B[0] - A[0]) * (B[0] - A[0]) + (B[1] - A[1]) * (B[1] - A[1]));
                    returnValue = Math.abs(s) * Math.sqrt((B[0] - A[0]) * (B[0] - A[0]) + (B[1] - A[1]) * (B[1] - A[1]));
                }
            }
            return returnValue;
        }
    }

    private GeofenceDrawingListener m_listener;
    /**
     * Vertices as [x, y] screen pixels without the pan offset; replaced wholesale by the
     * simplified list when tracing ends.
     */
    private List<float[]> m_points;
    /**
     * Pan offset in pixels, added to every point in draw and getPoints; it changes only after the
     * shape is done, so it is zero while tracing.
     */
    private float m_xOffset;
    private float m_yOffset;
    /**
     * Set once the trace is finished; nothing shown clears it, so later touches pan and pinch
     * instead of tracing.
     */
    private boolean m_isDoneDrawing;
    /**
     * Last finger position while tracing; each scroll step moves it by the scroll delta.
     */
    private float m_dX;
    private float m_dY;

    /**
     * Pivot for pinch and rotate: the centre of the points' bounding box, taken in
     * onTouchScaleBegin.
     */
    private float[] m_centroid;
    /**
     * Flattened x0,y0,x1,y1… copies of the points at pinch start; each scale event maps this
     * snapshot, not the current points, into m_postScalePoints.
     */
    private float[] m_preScalePoints;
    private float[] m_postScalePoints;
    private Matrix m_matrix;
    /**
     * Rotation in degrees gathered from onTouchRotate during the current pinch.
     */
    private float m_angle;

    public GeoFreeMode(Context context, Projection projection, GeofenceDrawingListener listener) {
        super(context, projection);
        m_listener = listener;
        m_matrix = new Matrix();
        m_points = new ArrayList<>();
        m_centroid = new float[] {0.0f, 0.0f};
    }

    @Override
    public void draw(Canvas canvas, int width, int height) {
        boolean isDoneDrawing = m_isDoneDrawing;
        // Works on an array snapshot of the list, so the count and elements read below stay fixed
        // for the whole pass.
        Object[] pts = m_points.toArray();
        int pointCount = pts.length;
        // A path needs at least two points; with fewer, nothing is drawn, labels included.
        if (2 > pointCount) {
            return;
        }

        float xOffset = m_xOffset;
        float yOffset = m_yOffset;

        Paint fillPaint = pm_fillPaint;
        Paint strokePaint = pm_strokePaint;

        float[] pt = (float[]) pts[0];
        Path path = new Path();
        path.moveTo(pt[0] + xOffset, pt[1] + yOffset);
        for (int i = 1; i < pointCount; i++) {
            pt = (float[]) pts[i];
            path.lineTo(pt[0] + xOffset, pt[1] + yOffset);
        }
        // The trace stays open while being drawn and is closed back to its first point once
        // finished.
        if (isDoneDrawing) {
            path.close();
        }

        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);

        /* Distance labels are only drawn once the shape is complete. */
        if (!isDoneDrawing) {
            return;
        }

        Paint textPaint = pm_textPaint;
        Paint boxPaint = pm_boxFillPaint;
        Paint boxStrokePaint = pm_boxStrokePaint;

        Resources resources = pm_resources;
        Projection projection = pm_projection;

        float dpi = pm_dpi;
        // A negative inset grows the text box by 4 dp on each side.
        float insets = -4.0f * dpi;
        float r = 5.0f * dpi;

        float tAscent = textPaint.ascent();
        float tDescent = textPaint.descent();
        float tHeight = textPaint.getTextSize();
        // Baseline offset for text drawn about the box centre, derived from the font metrics.
        float ty = tAscent + tDescent + tHeight;

        Rect textBounds = new Rect();
        RectF boxBounds = new RectF();

        Point scratchPoint = new Point();

        /* The closing segment is labelled unless the path already ends at its start. */
        int segmentCount = pointCount - 1;
        float[] first = (float[]) pts[0];
        float[] last = (float[]) pts[pointCount - 1];
        if (first[0] != last[0] || first[1] != last[1]) {
            segmentCount++;
        }

        for (int i = 0; i < segmentCount; i++) {
            // i % pointCount wraps the closing segment back to point 0; for distinct points A,B,C
            // segmentCount is 3 and the segments are AB, BC and CA.
            float[] p1 = (float[]) pts[i % pointCount];
            float x1 = p1[0] + xOffset;
            float y1 = p1[1] + yOffset;
            float[] p2 = (float[]) pts[(i + 1) % pointCount];
            float x2 = p2[0] + xOffset;
            float y2 = p2[1] + yOffset;

            // Ends are rounded to whole pixels and turned into map coordinates, so the label shows
            // ground distance under the current projection.
            scratchPoint.set(Math.round(x1), Math.round(y1));
            LatLng l1 = projection.fromScreenLocation(scratchPoint);

            scratchPoint.set(Math.round(x2), Math.round(y2));
            LatLng l2 = projection.fromScreenLocation(scratchPoint);

            double dist = MapUtils.calculateDistance(l1.latitude, l1.longitude, l2.latitude, l2.longitude);
            String message = ValueFormat.formatDistance(resources, dist);
            textPaint.getTextBounds(message, 0, message.length(), textBounds);
            boxBounds.set(textBounds);
            boxBounds.inset(insets, insets);
            float boxWidth = boxBounds.width();
            // Centres the box on the origin so it lands on the segment midpoint after the
            // translate below.
            boxBounds.offsetTo(-boxWidth / 2.0f, -boxBounds.height() / 2.0f);

            double lineLength = Math.hypot(x1 - x2, y1 - y2);

            // Segments shorter than their label box get no label.
            if (lineLength < boxWidth) {
                continue;
            }

            // save and restore keep the translate and rotate local to this one label.
            canvas.save();

            float cX = (x1 + x2) / 2.0f;
            float cY = (y1 + y2) / 2.0f;
            canvas.translate(cX, cY);

            // Angles beyond ±90° are turned by 180° so text is never upside down: a flat segment
            // from x=0 to x=10 gives atan2(0, -10) = 180°, which becomes 360°, the same as 0°.
            float angle = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
            if (-90.0f > angle || angle > 90.0f) {
                angle += 180.0f;
            }
            canvas.rotate(angle);

            canvas.drawRoundRect(boxBounds, r, r, boxPaint);
            canvas.drawRoundRect(boxBounds, r, r, boxStrokePaint);
            canvas.drawText(message, 0, ty, textPaint);

            canvas.restore();
        }
    }

    @Override
    public boolean onTouchDown(MotionEvent e) {
        // Each touch-down while tracing starts a fresh trace; its position is the start but is not
        // stored as a point itself.
        if (!m_isDoneDrawing) {
            m_points.clear();
            m_dX = e.getX();
            m_dY = e.getY();
        }
        return false;
    }

    @Override
    public boolean onTouchSingleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchFinished(MotionEvent e) {
        // Traces of two points or fewer stay unfinished, so the next touch-down discards them.
        if (!m_isDoneDrawing && m_points.size() > 2) {
            // Tolerance is 2.5 dp in pixels: with pm_dpi 2, points deviating less than 5 px from
            // the simplified outline are dropped.
            m_points = PointUtils.simplifyPointArray(m_points, 2.5f * pm_dpi);
            m_isDoneDrawing = true;
            if (null != m_listener) {
                m_listener.didProducePlane();
                // The listener is dropped after one call, so didProducePlane fires at most once
                // per instance.
                m_listener = null;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
        if (m_isDoneDrawing) {
            // Scroll deltas are previous minus current position, so subtracting them moves the
            // shape with the finger.
            m_xOffset -= dX;
            m_yOffset -= dY;
        } else {
            float dx = Math.abs(dX);
            float dy = Math.abs(dY);

            // Moves under one pixel on both axes add no point.
            if (dx < 1.0f && dy < 1.0f) {
                return false;
            }

            float x = m_dX - dX;
            float y = m_dY - dY;

            m_points.add(new float[]{ x, y });
            m_dX = x;
            m_dY = y;
        }
        return false;
    }

    @Override
    public boolean onTouchScaleBegin(ScaleGestureDetector detector) {
        List<float[]> points = m_points;
        int pointCount = points.size();
        // Pinching applies only to a finished shape of more than two points; returning false
        // declines the gesture.
        if (!m_isDoneDrawing || pointCount <= 2) {
            return false;
        }

        m_preScalePoints = new float[pointCount * 2];
        m_postScalePoints = new float[pointCount * 2];

        float[] pt = points.get(0);
        RectF scopeRectF = new RectF(pt[0], pt[1], pt[0], pt[1]);
        float[] prePoints = m_preScalePoints;
        for (int i = 0; i < pointCount; i++) {
            pt = points.get(i);
            prePoints[i * 2 + 0] = pt[0];
            prePoints[i * 2 + 1] = pt[1];
            scopeRectF.union(pt[0], pt[1]);
        }

        // The pivot is the bounding-box centre, not the mean of the points.
        m_centroid[0] = scopeRectF.centerX();
        m_centroid[1] = scopeRectF.centerY();

        return true;
    }

    @Override
    public boolean onTouchScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        // Scale is floored at 0.2, so one event cannot shrink the shape below a fifth of its
        // pinch-start snapshot.
        if (scale < 0.2f) {
            scale = 0.2f;
        }

        float[] centroid = m_centroid;
        Matrix matrix = m_matrix;
        // Scales about the pivot first, then rotates by the accumulated angle about the same
        // pivot.
        matrix.setScale(scale, scale, centroid[0], centroid[1]);
        matrix.postRotate(m_angle, centroid[0], centroid[1]);

        float[] postScalePoints = m_postScalePoints;
        // Relies on onTouchScaleBegin having filled both arrays for the current point count.
        matrix.mapPoints(postScalePoints, m_preScalePoints);
        List<float[]> points = m_points;
        int pointCount = points.size();
        for (int i = 0; i < pointCount; i++) {
            points.set(i, new float[]{postScalePoints[i * 2], postScalePoints[i * 2 + 1]});
        }

        return false;
    }

    @Override
    public void onTouchScaleEnd(ScaleGestureDetector detector) {
        // Rotation is reset so the next pinch starts unrotated.
        m_angle = 0.0f;
    }

    @Override
    public void onTouchRotate(float angle) {
        // Java % keeps the sign, so the angle stays within (-360, 360): 350 + 20 gives 10.
        m_angle = (angle + m_angle) % 360.0f;
    }

    @Override
    public List<float[]> getPoints() {
        // Builds new arrays with the pan offset added, so callers get screen positions and changes
        // to them do not reach m_points.
        List<float[]> actualPoints = new ArrayList<>();
        List<float[]> points = m_points;
        float xOffset = m_xOffset;
        float yOffset = m_yOffset;
        for (float[] point : points) {
            actualPoints.add(new float[]{ point[0] + xOffset, point[1] + yOffset });
        }
        return actualPoints;
    }
}
