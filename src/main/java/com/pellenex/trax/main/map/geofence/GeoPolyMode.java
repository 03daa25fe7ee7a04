/*
 * Lets the user build a polygon geofence by tapping vertices, or shows an existing one projected
 * from map coordinates, and then drag vertices, pan, pinch and rotate it. A touch-down picks a
 * vertex within 20 dp, which the following scroll moves; a scroll with no vertex picked pans
 * through m_xOffset/m_yOffset. Pinches map a snapshot of the vertices through a scale-and-rotate
 * matrix around their bounding-box centre, and m_isScaling blocks taps and vertex picking until
 * the pinch ends. draw renders the outline, a distance label per edge and a control-point drawable
 * at each vertex.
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
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.ValueFormat;

import java.util.ArrayList;
import java.util.List;

public class GeoPolyMode extends GeofenceDrawingMode {

	/**
	 * True for a polygon built from LatLngs; taps then add no vertex and the outline is drawn
	 * closed.
	 */
	private boolean m_arePointsFinal;
	private GeofenceDrawingListener m_listener;
	private List<float[]> m_points;

    private float m_xOffset;
    private float m_yOffset;
    /**
     * Set for the length of an accepted pinch; touch-downs and taps are ignored meanwhile.
     */
    private boolean m_isScaling;

    private float[] m_centroid;
    private float[] m_preScalePoints;
    private float[] m_postScalePoints;
    private Matrix m_matrix;
    private float m_angle;

	/**
	 * Index of the vertex being dragged, or -1 for none; chosen in onTouchDown and cleared when
	 * the touch ends.
	 */
	private int m_movePointIndex;
	
	public GeoPolyMode(Context context, Projection projection, GeofenceDrawingListener listener) {
		super(context, projection);
		
		m_listener = listener;
		m_points = new ArrayList<>();

		initialize();
	}

    /**
     * Projects each LatLng to screen pixels with the given projection; no listener is kept, so
     * didProducePlane is never called for this instance.
     */
    public GeoPolyMode(Context context, Projection projection, LatLng[] points) {
        super(context, projection);

        m_arePointsFinal = true;
        m_points = new ArrayList<>();
        for (LatLng point : points) {
            Point p = projection.toScreenLocation(point);
            m_points.add(new float[]{p.x, p.y});
        }

        initialize();
    }

    /**
     * Shared by both constructors; m_preScalePoints and m_postScalePoints stay null until the
     * first accepted pinch.
     */
    private void initialize() {
        m_matrix = new Matrix();
        m_centroid = new float[] {0.0f, 0.0f};
        m_movePointIndex = -1;
    }

    @Override
    public void draw(Canvas canvas, int width, int height) {
		boolean arePointsFinal = m_arePointsFinal;
		int moveIndex = m_movePointIndex;

		Object[] pts = m_points.toArray();
		int pointCount = pts.length;

		float xOffset = m_xOffset;
		float yOffset = m_yOffset;

        // The outline needs two points; labels and control points below are still handled for
        // fewer.
        if (1 < pointCount) {
			Paint fillPaint = pm_fillPaint;
			Paint strokePaint = pm_strokePaint;

			float[] pt = (float[]) pts[0];
			Path path = new Path();
			path.moveTo(pt[0] + xOffset, pt[1] + yOffset);
			for (int i = 1; i < pointCount; i++) {
				pt = (float[]) pts[i];
				path.lineTo(pt[0] + xOffset, pt[1] + yOffset);
			}
            if (arePointsFinal) {
				path.close();
			}
			canvas.drawPath(path, fillPaint);
			canvas.drawPath(path, strokePaint);
		}

		Paint textPaint = pm_textPaint;
		Paint boxPaint = pm_boxFillPaint;
		Paint boxStrokePaint = pm_boxStrokePaint;

		Resources resources = pm_resources;
		Projection projection = pm_projection;

		float dpi = pm_dpi;
		float insets = -4.0f * dpi;
		float r = 5.0f * dpi;

		float tAscent = textPaint.ascent();
		float tDescent = textPaint.descent();
		float tHeight = textPaint.getTextSize();
		float ty = tAscent + tDescent + tHeight;

		Rect textBounds = new Rect();
		RectF boxBounds = new RectF();

		Point scratchPoint = new Point();

		/* The closing segment is labelled unless the path already ends at its start. */
		int segmentCount = pointCount - 1;
		// With zero or one point segmentCount stays at -1 or 0, so no label is drawn; for distinct
		// vertices A,B,C it is 3, giving AB, BC and CA even while the polygon is open.
		if (pointCount > 1) {
			float[] first = (float[]) pts[0];
			float[] last = (float[]) pts[pointCount - 1];
			if (first[0] != last[0] || first[1] != last[1]) {
				segmentCount++;
			}
		}

		for (int i = 0; i < segmentCount; i++) {
			float[] p1 = (float[]) pts[i % pointCount];
			float x1 = p1[0] + xOffset;
			float y1 = p1[1] + yOffset;
			float[] p2 = (float[]) pts[(i + 1) % pointCount];
			float x2 = p2[0] + xOffset;
			float y2 = p2[1] + yOffset;

			// Each end is rounded to whole pixels and turned into map coordinates to get the
			// ground distance.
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
			// Box and text are laid out about the origin, then moved to the edge midpoint and
			// turned to the edge angle; edges shorter than the box get no label.
			boxBounds.offsetTo(-boxWidth / 2.0f, -boxBounds.height() / 2.0f);

			double lineLength = Math.hypot(x1 - x2, y1 - y2);

			if (lineLength < boxWidth) {
				continue;
			}

			canvas.save();

			float cX = (x1 + x2) / 2.0f;
			float cY = (y1 + y2) / 2.0f;
			canvas.translate(cX, cY);

			// Angles beyond ±90° turn by 180° to keep the text upright.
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

		Drawable controlPoint = pm_controlPoint;
		Drawable controlPointPressed = pm_controlPointPressed;
		int rectW = controlPoint.getIntrinsicWidth();
		int rectH = controlPoint.getIntrinsicHeight();
        // Half sizes centre each drawable on its vertex.
        int rectX = rectW / 2;
        int rectY = rectH / 2;
		for (int i = 0; i < pointCount; i++) {
			float[] p = (float[]) pts[i];
            int px = Math.round(p[0] + xOffset);
            int py = Math.round(p[1] + yOffset);
            // The vertex being dragged uses the pressed drawable.
            Drawable cP = (moveIndex == i) ? controlPointPressed : controlPoint;
            cP.setBounds(px - rectX, py - rectY, px - rectX + rectW, py - rectY + rectH);
			cP.draw(canvas);
		}
	}

	@Override
	public boolean onTouchDown(MotionEvent e) {
        // During a pinch the touch is consumed without changing the selection.
        if (m_isScaling) {
            return true;
        }

		m_movePointIndex = -1;
		// Touch position in offset-free coordinates, the same space as m_points.
		float x = e.getX() - m_xOffset;
		float y = e.getY() - m_yOffset;
		float hotRadius = 20.0f * pm_dpi;

		/* We want the most recent point added. */
		List<float[]> points = m_points;
		// When two vertices lie within the radius, the one with the higher index is picked.
		for (int i = points.size() - 1; i > -1; i--) {
			float[] point = points.get(i);
			double distance = Math.hypot(x - point[0], y - point[1]);
			if (hotRadius < distance) {
				continue;
			}
			m_movePointIndex = i;
			break;
		}
		
		return true;
	}

	@Override
	public boolean onTouchSingleTap(MotionEvent e) {
        // Taps add vertices only to a polygon being built by tapping, and only outside a pinch.
        if (!m_isScaling && !m_arePointsFinal) {
            float x = e.getX() - m_xOffset;
            float y = e.getY() - m_yOffset;
            m_points.add(new float[]{ x, y });

            // The third vertex makes the first closed shape; the listener is then dropped so it
            // fires once.
            if (m_points.size() > 2 && null != m_listener) {
                m_listener.didProducePlane();
                m_listener = null;
            }
        }
		return false;
	}

	@Override
	public boolean onTouchFinished(MotionEvent e) {
		/* No control point is drawn as pressed any more. */
		m_movePointIndex = -1;
		
		return false;
	}

	@Override
	public boolean onTouchScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
		int index = m_movePointIndex;

		/* Moving a vertex */
		List<float[]> points = m_points;
		// The bounds check also covers -1, so a scroll with no vertex picked pans the whole
		// polygon.
		if (index > -1 && index < points.size()) {
			float[] point = points.get(index);
            // Subtracting the scroll delta moves the vertex with the finger; a new array replaces
            // the old one.
            points.set(index, new float[]{ point[0] - dX, point[1] - dY });
		}
		/* Moving polygon */
		else {
            m_xOffset -= dX;
            m_yOffset -= dY;
		}
		
		return false;
	}

    @Override
    public boolean onTouchScaleBegin(ScaleGestureDetector detector) {
        List<float[]> points = m_points;
        int pointCount = points.size();
        // No pinch for two vertices or fewer, or while a vertex is being dragged.
        if (pointCount <= 2 || m_movePointIndex >= 0) {
            return false;
        }

        m_isScaling = true;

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

        // The pivot is the bounding-box centre of the offset-free vertices.
        m_centroid[0] = scopeRectF.centerX();
        m_centroid[1] = scopeRectF.centerY();

        return true;
    }

    @Override
    public boolean onTouchScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        // Floored at 0.2; every event maps the pinch-start snapshot by this factor.
        if (scale < 0.2f) {
            scale = 0.2f;
        }

        float[] centroid = m_centroid;
        Matrix matrix = m_matrix;
        matrix.setScale(scale, scale, centroid[0], centroid[1]);
        matrix.postRotate(m_angle, centroid[0], centroid[1]);

        float[] postScalePoints = m_postScalePoints;
        // Relies on onTouchScaleBegin having sized both arrays to the current vertex count.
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
        // Clears the rotation and lifts the block on taps and touch-downs.
        m_angle = 0.0f;
        m_isScaling = false;
    }

    @Override
    public void onTouchRotate(float angle) {
        // Wraps with Java %, so the angle stays within (-360, 360).
        m_angle = (angle + m_angle) % 360.0f;
    }

    @Override
    public List<float[]> getPoints() {
        // New arrays with the pan offset added; changes to them do not reach m_points.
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
