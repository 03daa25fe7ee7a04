/*
 * Draws augmented-reality markers for points of interest on a transparent TextureView, placing
 * each one by its bearing from the user's location relative to the device heading, rotated by
 * roll. A background thread starts when the surface becomes available. It repeatedly locks the
 * canvas, clears it, calls doDraw, posts the frame and sleeps 15 ms, and it is stopped and joined
 * when the surface is destroyed. Location, direction and the item list are volatile fields set
 * from outside and copied into locals once per frame. doDraw stores each marker's screen rectangle
 * so that taps, routed through a GestureDetector, can be matched to a marker and reported to the
 * listener.
 */
package com.pellenex.trax.main.map.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;

import com.pellenex.trax.R;
import com.pellenex.trax.main.map.controller.ARModeController;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.ValueFormat;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ARCoordinatesView extends TextureView {

    /**
     * Degrees of heading and elevation covered by a view as wide and tall as the display; doDraw
     * scales these by the view's share of the screen.
     */
    private static final float CameraAngleX = 40f;
    private static final float CameraAngleY = 45f;

    /**
     * Marker box size and corner radius in dp; doDraw multiplies them by display density.
     */
    private static final float POIBoxWidth = 46;
    private static final float POIBoxHeight = 70;
    private static final float POIBoxRadius = 5;

    private static final float POIImageWidth = 36;
    private static final float POIImageHeight = 36;
    private static final float POIImageRadius = 2;
    /**
     * Shadow offset in dp; only applied to the position of the name line.
     */
    private static final float POITextShadowXOffset = 0f;
    private static final float POITextShadowYOffset = 1f;

    private Paint m_boxPaint;
    private TextPaint m_textPaint;
	private TextPaint m_textShadowPaint;
	private GestureDetector m_gestureDetector;
    private ViewThread m_thread;
    /**
     * Readers copy this into a local first; addPointOfInterest and removePointOfInterest build a
     * new list and swap it in rather than changing the list a reader may hold.
     */
    private volatile List<ViewARPointOfInterest> m_items;
    private ARCoordinatesViewItemListener m_listener;
    private SharedPreferences m_preferences;

    private volatile Location m_location;
    /**
     * doDraw reads [0] as heading, [1] as elevation and [2] as roll, in degrees; nothing is drawn
     * while this or m_location is null.
     */
    private volatile float[] m_direction;
    private ARModeController m_controller;

    public ARCoordinatesView(Context context) {
		super(context);
		m_items = new ArrayList<ViewARPointOfInterest>();
		initView(context);
	}

	public ARCoordinatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_items = new ArrayList<ViewARPointOfInterest>();
		initView(context);
	}

	public ARCoordinatesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_items = new ArrayList<ViewARPointOfInterest>();
		initView(context);
	}

	/**
	 * Builds paints whose sizes are in dp (7.5 dp text, rounded to whole pixels) and hooks up
	 * gestures and the surface listener; every constructor calls this after creating an empty item
	 * list.
	 */
	private void initView(Context context) {
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		float density = dm.density;
		
        Paint boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        m_boxPaint = boxPaint;
        
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(Math.round(7.5f * density));
		textPaint.setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR));
		m_textPaint = textPaint;
		
		TextPaint textShadowPaint = new TextPaint();
		textShadowPaint.setAntiAlias(true);
		textShadowPaint.setColor(0x80000000);
		textShadowPaint.setTextAlign(Paint.Align.CENTER);
		textShadowPaint.setTextSize(Math.round(7.5f * density));
		textShadowPaint.setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR));
		m_textShadowPaint = textShadowPaint;
		
		m_gestureDetector = new GestureDetector(context, new ViewOnGestureListener());

		setOpaque(false);
		
		// These setters can throw UnsupportedOperationException on a TextureView; the exception is
		// dropped so construction carries on.
		try {
			setBackgroundColor(Color.TRANSPARENT);
		} catch (UnsupportedOperationException e) {
			// Ignore
		}
		
		try {
			setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		} catch (UnsupportedOperationException e) {
			// Ignore
		}
		
		try {
			setDrawingCacheEnabled(false);
		} catch (UnsupportedOperationException e) {
			// Ignore
		}

		// Ties the drawing thread's lifetime to the surface.
		setSurfaceTextureListener(new ViewSurfaceTextureListener());
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent e) {
    	return m_gestureDetector.onTouchEvent(e);
    }

	public void updateLocation(Location location) {
		m_location = location;
	}

	public void updateDirection(float[] direction) {
		// Cloned so a caller that reuses its array cannot change values in the middle of a frame.
		m_direction = (direction != null ? direction.clone() : null);
	}
	
	/**
	 * Wraps each entry in a new ViewARPointOfInterest, and a null list yields an empty one; then
	 * runs the in-range check if a location and preferences are set.
	 */
	public void setPointOfInterestItems(List<ARPointOfInterest> poiList) {
		List<ViewARPointOfInterest> itemsList = new ArrayList<ViewARPointOfInterest>();
		if (poiList != null) {
			for(ARPointOfInterest poi : poiList) {
				itemsList.add(new ViewARPointOfInterest(poi));
			}
		}
		m_items = itemsList;
		
		if(m_location != null && m_preferences != null) {
			for(ARPointOfInterest poi : m_items) {
				float distance = MapUtils.calculateDistance(m_location.getLatitude(), m_location.getLongitude(), poi.getLatitude(), poi.getLongitude());
				// Inside when radius plus location accuracy exceeds the distance, e.g. radius 50
				// m, accuracy 20 m, distance 60 m gives 70 > 60; the preference is written false
				// before the dialog, so the warning appears at most once across all POIs and later
				// calls.
				if(poi.getRadius() + m_location.getAccuracy() > distance) {
					// User is inside the current point
    				if(m_preferences.getBoolean("augmentedWarning", true)) {
    		        	m_preferences.edit().putBoolean("augmentedWarning", false).commit();
    		        	if(m_controller!= null)
    		             m_controller.showAlertDialog(getResources().getString(R.string.ar_mode_controller_range_tracker_warning));
    		        }
				}
			}
		}
	}
		
	public ARPointOfInterest getPointOfInterest(int position) {
		// Returns a fresh copy, so callers never hold the view's per-frame object; an out-of-range
		// position throws IndexOutOfBoundsException.
		return new ARPointOfInterest(m_items.get(position));
	}
	
	public void replacePointOfInterest(int position, ARPointOfInterest poi) {
		// Unlike add and remove, this writes into the current list in place.
		m_items.set(position, new ViewARPointOfInterest(poi));
	}
	
	public void addPointOfInterest(ARPointOfInterest poi) {
		addPointOfInterest(m_items.size(), poi);
	}
	
	public void addPointOfInterest(int position, ARPointOfInterest poi) {
		List<ViewARPointOfInterest> itemsList = new ArrayList<ViewARPointOfInterest>(m_items);
		itemsList.add(position, new ViewARPointOfInterest(poi));
		m_items = itemsList;
	}
	
	public void removePointOfInterest(int position) {
		List<ViewARPointOfInterest> itemsList = new ArrayList<ViewARPointOfInterest>(m_items);
		itemsList.remove(position);
		m_items = itemsList;
	}
	
	public void setARCoordinatesViewItemListener(ARCoordinatesViewItemListener listener) {
		m_listener = listener;
	}
	
	/**
	 * Does nothing while a thread is already running.
	 */
	public void resumeDisplay() {
		if (m_thread == null) {
			m_thread = new ViewThread();
			m_thread.start();
		}
	}
	
	/**
	 * Sets the stop flag and then joins, retrying after an interrupt until the thread has ended,
	 * so no frame is drawn once this returns.
	 */
	public void pauseDisplay() {
		if (m_thread != null) {
			boolean retry = true;
			while (retry) {
				try {
					m_thread.stopDrawing();
					m_thread.join();
					m_thread = null;
					retry = false;
				}
				catch (InterruptedException e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Scans m_items from the end and reports the first item whose last drawn rectangle contains
	 * the point; items never drawn have a null rectangle and are skipped.
	 */
	private void doTap(float x, float y) {
		ARCoordinatesViewItemListener listener = m_listener;
		if (listener != null) {
			// Find view item
			List<ViewARPointOfInterest> items = m_items;
			for (int i = items.size() - 1; i >= 0; i--) {
				ViewARPointOfInterest item = items.get(i);
				if (item.rectangle != null && item.rectangle.contains(x, y)) {
					listener.onItemSelected(i, getPointOfInterest(i));
					break;
				}
			}
		}
	}
	
	private void doDraw(Canvas canvas) {
		Location location = m_location;
		float[] direction = m_direction;
		// The canvas was already cleared by the thread, so this frame stays empty.
		if (location == null || direction == null) {
			// Data is not ready
			return;
		}
		
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();

		float width = getWidth();
		float height = getHeight();
		
		float wx = width / 2f;
		float wy = height / 2f;
		// For a view 1080 px wide on a 1080 px display, rx is 40, so width / rx gives 27 px per
		// degree; a heading of 10 then shifts the canvas by 270 px.
		float rx = width * CameraAngleX / dm.widthPixels;
		float ry = height * CameraAngleY / dm.heightPixels;
		
		Matrix matrix = new Matrix();
		
		float az = direction[0];
		boolean azChanged = false;
		// For example, 350 becomes -10, and the flag tells the item loop to shift bearings into
		// the same range.
		if (az > 180f) {
			// Re-scale to -180-180
			az -= 360f;
			azChanged = true;
		}
		
		float el = direction[1];
		boolean elChanged = false;
		if (el > 180f) {
			el -= 360f;
			elChanged = true;
		}
		
		float roll = direction[2];
		
		// Compute translate and rotation values
		float canvasTranslateX = az * width / rx;
		float canvasTranslateY = el * height / ry;
		
		// Canvas and matrix get the same rotate-about-centre and translate, applied in the same
		// order, so the matrix maps marker-local boxes to view coordinates for hit testing.
		canvas.save();
		canvas.rotate(-roll, wx, wy);
		canvas.translate(-canvasTranslateX + wx, -canvasTranslateY + wy);
		matrix.preRotate(-roll, wx, wy);
		matrix.preTranslate(-canvasTranslateX + wx, -canvasTranslateY + wy);
		
		List<ViewARPointOfInterest> items = m_items;
		double userLatitude = location.getLatitude();
		double userLongitude = location.getLongitude();
		
		// Distance and bearing are computed once per frame and stored on the item for the sort and
		// the draw loop; hidden items keep their old values.
		List<ViewARPointOfInterest> visibleItems = new ArrayList<ViewARPointOfInterest>();
		
		for (int i = 0; i < items.size(); i++) {
			ViewARPointOfInterest item = items.get(i);
			
			if (!item.isVisible()) continue;

			double pointOfInterestLatitude = item.getLatitude();
			double pointOfInterestLongitude = item.getLongitude();
			
			item.distance = MapUtils.calculateDistance(userLatitude, userLongitude, pointOfInterestLatitude, pointOfInterestLongitude);
			item.direction = (float)MapUtils.calculateDirection(userLatitude, userLongitude, pointOfInterestLatitude, pointOfInterestLongitude);
			
			visibleItems.add(item);
		}
		
		// Sort by distance, farthest first
		Collections.sort(visibleItems, ViewARPointOfInterest.DistanceComparator);
		
		Paint boxPaint = m_boxPaint;
		TextPaint textPaint = m_textPaint;
		
		// Setup drawing variables
		float boxRadius = POIBoxRadius * dm.density;
		
		RectF boxRect = new RectF(0f, 0f, POIBoxWidth * dm.density, POIBoxHeight * dm.density);
		
		float imageRadius = POIImageRadius * dm.density;
		// Margin of 5 dp; a 36 dp image inset by 5 dp fits the 46 dp box width exactly, and the
		// text area runs from 46 dp down to the 70 dp box bottom.
		float imageMargin = 10 * dm.density / 2f;
		
		RectF imageRect = new RectF(0f, 0f, POIImageWidth * dm.density, POIImageHeight * dm.density);
		imageRect.offset(imageMargin, imageMargin);
		
		Path imageRectPath = new Path();
		imageRectPath.addRoundRect(imageRect, imageRadius, imageRadius, Path.Direction.CW);
		
		PointF shadowOffset = new PointF(POITextShadowXOffset * dm.density, POITextShadowYOffset * dm.density);
		RectF textRect = new RectF(imageRect.left, imageRect.bottom + imageMargin, imageRect.right, boxRect.bottom);
		
		for (int i = 0; i < visibleItems.size(); i++) {
			ViewARPointOfInterest item = visibleItems.get(i);
			
			float itemDirection = item.direction;
			float itemDistance = item.distance;
			// A bearing of 30 becomes 60.
			itemDirection = -itemDirection + 90f;
			float itemElevation = 0f;
			
			if (azChanged) {
				// Re-scale value
				itemDirection = (itemDirection - 360f) % 360f;
			}
			// Wrap so the item lies within 180 degrees of the device heading.
			itemDirection = az + (((itemDirection - az) % 360f + 540f) % 360f - 180f);
			// Starting from 0, (0 - 360) % 360 is -0, so markers stay on the horizon row either
			// way.
			if (elChanged) {
				// Re-scale value
				itemElevation = (itemElevation - 360f) % 360f;
			}
			
			// Matched by the restore at the end of the loop, which also undoes the image clip so
			// the next item is not clipped.
			canvas.save();
			
			// Centres the box on the bearing's pixel position in the translated canvas.
			float xPos = width / rx * itemDirection - boxRect.centerX();
			float yPos = height / ry * itemElevation - boxRect.centerY();
			
			RectF realRect = new RectF(boxRect);
			realRect.offset(xPos, yPos);
			
			// With roll applied, mapRect yields the axis-aligned bounds of the rotated box, which
			// doTap tests against.
			matrix.mapRect(realRect);
			
			item.rectangle = realRect;
			
			canvas.translate(xPos, yPos);
			
			boxPaint.setColor(item.getBackgroundColor());
			canvas.drawRoundRect(boxRect, boxRadius, boxRadius, boxPaint);
			
			String itemContent = ValueFormat.formatDistance(getResources(), itemDistance);
			// Cuts the middle of the text to fit the text area width.
			itemContent = TextUtils.ellipsize(itemContent, textPaint, textRect.width(), TextUtils.TruncateAt.MIDDLE, true, null).toString();
			
			canvas.drawText(itemContent, textRect.centerX(), textRect.centerY(), textPaint);
            if(item.getName() != null) {
                String name = item.getName();
                // Names longer than 8 characters keep 7 plus "...", e.g. "Riverside" becomes
                // "Riversi..."; the line sits 25 raw pixels below the distance text.
                if(name.length() >8)
                    name = name.substring(0, 7) + "...";
                canvas.drawText(name, textRect.centerX() + shadowOffset.x, textRect.centerY() + shadowOffset.y + 25, textPaint);
            }
			
			Bitmap image = item.getImage();
			if (image != null) {
				Rect sourceRect = new Rect(0, 0, image.getWidth(), image.getHeight());
				RectF actualRect = new RectF(imageRect);
				
				// Centre-crop: grows the destination so the bitmap covers imageRect without
				// distortion; a 200x100 image into 36x36 gives xScale 0.18, yScale 0.36, delta (72
				// - 36) / 2 = 18, so the width becomes 72 and the overflow is clipped.
				float xScale = imageRect.width() / sourceRect.width();
				float yScale = imageRect.height() / sourceRect.height();
				
				if (xScale > yScale) {
					float delta = (sourceRect.height() * xScale - imageRect.height()) / 2;
					actualRect.top -= delta;
					actualRect.bottom += delta;
				}
				else if (xScale < yScale) {
					float delta = (sourceRect.width() * yScale - imageRect.width()) / 2;
					actualRect.left -= delta;
					actualRect.right += delta;
				}
				
				canvas.clipPath(imageRectPath);
				canvas.drawBitmap(image, sourceRect, actualRect, boxPaint);
			}
			
			canvas.restore();
		}
		
		// Undoes the roll and heading transform from the start of the frame.
		canvas.restore();
	}

    /**
     * Without preferences, setPointOfInterestItems skips the in-range check.
     */
    public void setPreferences(SharedPreferences preferences) {
        m_preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return m_preferences;
    }

    public void setController(ARModeController controller) {
        m_controller = controller;
    }

    public ARModeController getController() {
        return m_controller;
    }

	private class ViewSurfaceTextureListener implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			resumeDisplay();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning true tells TextureView that no further drawing will happen on this
			// surface.
			pauseDisplay();
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			// Ignore
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			// Ignore
		}
	}

	private class ViewThread extends Thread {
		private volatile boolean m_run = true;

		public void stopDrawing() {
			m_run = false;
		}

		@Override
		public void run() {
			ARCoordinatesView textureView = ARCoordinatesView.this;

			// A 15 ms sleep caps the loop at roughly 66 frames per second, fewer once drawing time
			// is added.
			long target = 15;
			while (m_run) {
				Canvas canvas = textureView.lockCanvas(null);
				if (canvas != null) {
					// The transparent fill uses CLEAR mode so the previous frame's markers are
					// erased instead of blended over.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					textureView.doDraw(canvas);
					textureView.unlockCanvasAndPost(canvas);
				}

				try {
					Thread.sleep(target);
				} catch (InterruptedException e) {
					// Ignored
				}
			}
		}
	}
	
	/**
	 * Holds per-frame drawing state alongside the copied point data; the draw thread writes these
	 * fields and doTap reads rectangle.
	 */
	private static class ViewARPointOfInterest extends ARPointOfInterest {

		public float distance;
		public float direction;
		public RectF rectangle;
        public String name;
		
		/**
		 * Descending order, e.g. 500 m sorts before 100 m.
		 */
		public static final Comparator<ViewARPointOfInterest> DistanceComparator = new Comparator<ViewARPointOfInterest>() {
			@Override
			public int compare(ViewARPointOfInterest lhs, ViewARPointOfInterest rhs) {
				// Farthest first.
				return Float.compare(rhs.distance, lhs.distance);
			}
		};

		public ViewARPointOfInterest(ARPointOfInterest poi) {
			super(poi);
		}
	}
	
	private class ViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
        	// Returning true here lets the detector go on to report the single tap.
        	return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	doTap(e.getX(), e.getY());
            return true;
        }
    }
	
	/**
	 * position is the index in the view's item list; poi is a copy.
	 */
	public interface ARCoordinatesViewItemListener {
		public void onItemSelected(int position, ARPointOfInterest poi);
	}
}
