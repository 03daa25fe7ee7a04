/*
 * Drives the four geofence drawing modes with synthetic touch events and checks the screen points
 * and metre labels they produce. Before each test a Robolectric map is centred on 0,0 at zoom 16,
 * and its projection is shared by every mode and by the expected label lengths. touch() builds a
 * one-finger down, move and up sequence from x,y pairs. pinch() builds a two-finger spread on a
 * horizontal line. Results are read back as rounded "x,y" text through xy(), and as drawn texts
 * through labels(), which records drawText calls on a dummy Canvas.
 */
package com.pellenex.trax.main.map.geofence;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.ValueFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceDrawingModeTest
{
    private final Context m_context = RuntimeEnvironment.getApplication();
    /**
     * Converts between screen pixels and map coordinates for the camera set in map(); the modes
     * and length() share it.
     */
    private Projection m_projection;
    /**
     * Counts didProducePlane calls; JUnit makes a new instance for each test, so each test starts
     * at zero.
     */
    private int m_planes;
    private final GeofenceDrawingListener m_listener = new GeofenceDrawingListener()
    {
        @Override
        public void didProducePlane()
        {
            m_planes++;
        }
    };

    @Before
    public void map()
    {
        // A one-slot array lets the anonymous callback hand the map out.
        final GoogleMap[] map = new GoogleMap[1];
        new MapView(m_context).getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                map[0] = googleMap;
            }
        });
        // Idling the main looper runs the queued onMapReady, so map[0] is set once this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A fixed centre and zoom keep every pixel-to-metre size in these tests the same from run
        // to run.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.0, 0.0), 16f));
        m_projection = map[0].getProjection();
    }

    /** One finger down at the first point, through the others, up at the last. */
    private static void touch(GeofenceDrawingMode mode, float... xy)
    {
        long t = SystemClock.uptimeMillis();
        // Index of the last x, because xy holds x,y pairs; for a single tap (two values) it is 0,
        // so only DOWN and UP are sent.
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2)
        {
            // Event times step 10 ms per array index: three points give DOWN at t, then MOVE at
            // t+20 and t+40.
            mode.onTouch(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        // UP repeats the last point 20 ms after the last MOVE, at t+60 for three points, so the
        // release lands where the finger stopped.
        mode.onTouch(MotionEvent.obtain(t, t + 10 * last + 20, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    /** Two fingers on a horizontal line through (cx, cy), moved from one span to another (both over the minimum scaling span). */
    private static void pinch(GeofenceDrawingMode mode, float cx, float cy, float fromSpan, float toSpan)
    {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at the left end of the starting span.
        mode.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
        // The second pointer goes down, with its index carried in the action's pointer-index bits.
        mode.onTouch(two(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, fromSpan));
        for (int i = 1; i <= 4; i++)
        {
            // Four steps interpolate the span: from 200 to 400 they are 250, 300, 350 and 400.
            mode.onTouch(two(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, fromSpan + (toSpan - fromSpan) * i / 4));
        }
        // The second pointer lifts at the final span, then the first finger lifts at its left end.
        mode.onTouch(two(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toSpan));
        mode.onTouch(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, cx - toSpan / 2, cy, 0));
    }

    /**
     * Builds a two-finger event with ids 0 and 1, placed at cx − span/2 and cx + span/2 on row cy.
     */
    private static MotionEvent two(long down, long time, int action, float cx, float cy, float span)
    {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++)
        {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = cx + (i == 0 ? -span : span) / 2;
            coords[i].y = cy;
        }
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static String xy(List<float[]> points)
    {
        StringBuilder text = new StringBuilder();
        for (float[] p : points)
        {
            // Rounding to whole pixels lets the comparisons ignore fractional drift from the
            // projection.
            text.append(Math.round(p[0])).append(',').append(Math.round(p[1])).append(' ');
        }
        return text.toString().trim();
    }

    /** The texts a mode draws (its metre labels). */
    private static List<String> labels(GeofenceDrawingMode mode)
    {
        final List<String> texts = new ArrayList<>();
        // Only drawText is overridden, so only the texts a mode draws are collected.
        mode.draw(new Canvas()
        {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                texts.add(text);
            }
        }, 320, 470);
        return texts;
    }

    /**
     * Builds the expected label for a segment: both ends go through the projection, and the metre
     * distance is formatted with ValueFormat.
     */
    private String length(float x1, float y1, float x2, float y2)
    {
        // The int casts truncate, which does nothing to the whole-pixel values these tests pass.
        LatLng a = m_projection.fromScreenLocation(new Point((int) x1, (int) y1));
        LatLng b = m_projection.fromScreenLocation(new Point((int) x2, (int) y2));
        return ValueFormat.formatDistance(m_context.getResources(), MapUtils.calculateDistance(a.latitude, a.longitude, b.latitude, b.longitude));
    }

    @Test
    public void polygonTapsAddDragsMoveOrPanPinchesScale()
    {
        GeoPolyMode poly = new GeoPolyMode(m_context, m_projection, m_listener);
        // A new polygon has no points, so the geo point array is null, not empty.
        assertNull(poly.getGeoPoints());
        touch(poly, 60, 60);
        touch(poly, 260, 60);
        // Two taps make only a line, so no plane is reported yet.
        assertEquals(0, m_planes);
        touch(poly, 260, 260);
        touch(poly, 60, 260);
        assertEquals("the listener hears of the first plane only", 1, m_planes);
        assertEquals("60,60 260,60 260,260 60,260", xy(poly.getPoints()));
        // Each geo point is the projection of the screen point at the same index.
        assertEquals(m_projection.fromScreenLocation(new Point(260, 60)), poly.getGeoPoints()[1]);

        // The drag starts 5 px from vertex 260,60, which grabs it; the finger moves 35,35, so the
        // vertex lands at 295,95.
        touch(poly, 255, 65, 275, 85, 290, 100);
        assertEquals("a drag from a vertex moves it", "60,60 295,95 260,260 60,260", xy(poly.getPoints()));
        // This drag starts inside the shape away from every vertex, and all four points shift by
        // the finger's 30,30.
        touch(poly, 150, 150, 170, 170, 180, 180);
        assertEquals("a drag elsewhere pans the shape", "90,90 325,125 290,290 90,290", xy(poly.getPoints()));

        GeoPolyMode square = new GeoPolyMode(m_context, m_projection, m_listener);
        for (float[] p : new float[][] {{100, 100}, {200, 100}, {200, 200}, {100, 200}})
        {
            touch(square, p[0], p[1]);
        }
        // Corners 50 px from the centre end 80 px out after scaling by 1.6: 150 − 80 = 70 and 150
        // + 80 = 230.
        pinch(square, 150, 150, 200, 400);
        // the detector starts past its slop, at a span of 250: 400 / 250 = 1.6 about the centre
        assertEquals("a pinch scales about the centre", "70,70 230,70 230,230 70,230", xy(square.getPoints()));

        // Built from the first polygon's geo points, with no listener.
        GeoPolyMode loaded = new GeoPolyMode(m_context, m_projection, poly.getGeoPoints());
        // A tap outside the loaded shape, which spans 90 to 325 across and 90 to 290 down.
        touch(loaded, 10, 400);
        assertEquals("an existing fence takes no new points", 4, loaded.getGeoPoints().length);
    }

    @Test
    public void rectangleCornerDragsKeepItRectangular()
    {
        // A rectangle starts with four corners and needs no taps.
        GeoRectMode rect = new GeoRectMode(m_context, m_projection);
        List<float[]> corners = rect.getPoints();
        assertEquals(4, corners.size());
        float[] tl = corners.get(0);
        float[] br = corners.get(2);
        // Drags corner 0 by −30,−20 in two moves.
        touch(rect, tl[0], tl[1], tl[0] - 15, tl[1] - 15, tl[0] - 30, tl[1] - 20);
        List<float[]> moved = rect.getPoints();
        assertEquals(Arrays.toString(new float[] {tl[0] - 30, tl[1] - 20}), Arrays.toString(moved.get(0)));
        assertEquals("the top-right corner follows the top edge", tl[1] - 20, moved.get(1)[1], 0.01);
        assertEquals("the bottom-left corner follows the left edge", tl[0] - 30, moved.get(3)[0], 0.01);
        // The opposite corner does not move.
        assertEquals(Arrays.toString(br), Arrays.toString(moved.get(2)));
        // One label for each of the four sides.
        assertEquals(4, labels(rect).size());
    }

    @Test
    public void freehandStrokeIsSimplifiedThenPans()
    {
        GeoFreeMode free = new GeoFreeMode(m_context, m_projection, m_listener);
        touch(free, 100, 100, 120, 100);
        assertEquals("a stroke of two points is not a shape", 0, m_planes);
        // Nine points: a run right along y = 100, down along x = 200, then back diagonally.
        touch(free, 100, 100, 125, 100, 150, 100, 175, 100, 200, 100, 200, 150, 200, 200, 150, 150, 120, 120);
        assertEquals(1, m_planes);
        assertEquals("points on a straight run are dropped", "125,100 200,100 200,200 120,120", xy(free.getPoints()));
        assertEquals(4, labels(free).size());
        // Every point shifts by the finger's 30,30, the same as a polygon pan.
        touch(free, 160, 160, 180, 180, 190, 190);
        assertEquals("a finished shape pans", "155,130 230,130 230,230 150,150", xy(free.getPoints()));
    }

    @Test
    public void proximityRadiusInMetresAndItsPinchLimits()
    {
        GeoProximityMode proximity = new GeoProximityMode(m_context, m_projection);
        proximity.setRadiusInMeters(100f);
        assertEquals(Arrays.asList(ValueFormat.formatDistance(m_context.getResources(), 100)), labels(proximity));
        // Each radius check follows a draw, so it reads the value after the mode has drawn again.
        labels(proximity);
        assertEquals("metres and pixels stay consistent", 100f, proximity.getRadiusInMeters(), 3f);
        // Spreading the fingers tenfold would overshoot, so the radius stops at the upper limit.
        pinch(proximity, 160, 235, 200, 2000);
        labels(proximity);
        assertEquals("at most five times 50 m", 250f, proximity.getRadiusInMeters(), 3f);
        // Pinching back by the same factor stops at the lower limit.
        pinch(proximity, 160, 235, 2000, 200);
        labels(proximity);
        assertEquals("at least 50 m", 50f, proximity.getRadiusInMeters(), 3f);
    }

    @Test
    public void segmentLabelsShowTheirLengthAndSkipShortOnes()
    {
        GeoPolyMode poly = new GeoPolyMode(m_context, m_projection, m_listener);
        touch(poly, 60, 60);
        // One point has no segment to label.
        assertTrue(labels(poly).isEmpty());
        touch(poly, 260, 60);
        touch(poly, 260, 260);
        // This tap lands 3 px from the previous vertex, making a segment too short to get a label.
        touch(poly, 263, 263);
        // Labels come in drawing order: the two long sides, then the closing side back to the
        // first point.
        assertEquals(Arrays.asList(length(60, 60, 260, 60), length(260, 60, 260, 260), length(263, 263, 60, 60)), labels(poly));
        assertFalse(labels(poly).contains(length(260, 260, 263, 263)));
    }
}
