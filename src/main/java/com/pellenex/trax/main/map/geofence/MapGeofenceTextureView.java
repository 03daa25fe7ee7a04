package com.pellenex.trax.main.map.geofence;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

/*
 * The MapGeofenceTextureView extends the TextureView to allow RGBA drawing and
 * animation support.
 */
public class MapGeofenceTextureView extends TextureView {

    /**
     * Values of m_mode. EDIT_MODE edits existing points with the polygon drawing mode.
     */
    private final static int RECT_MODE = 0;
    private final static int POLY_MODE = 1;
    private final static int FREE_MODE = 2;
    private final static int PROXIMITY_MODE = 3;
    private final static int EDIT_MODE = -1;

    private GeofenceDrawingMode m_drawingMode;
    private ViewThread m_thread;

    /**
     * Decides whether drawing runs continuously as soon as the surface is available.
     */
    private int m_mode;

    public MapGeofenceTextureView(Context context, Projection projection) {
        super(context);

        m_mode = RECT_MODE;
        m_drawingMode = new GeoRectMode(getContext(), projection);
        // initializes
        initialize();
    }

    public MapGeofenceTextureView(Context context, Projection projection, LatLng[] points) {
        super(context);

        m_mode = EDIT_MODE;
        m_drawingMode = new GeoPolyMode(getContext(), projection, points);
        // initializes
        initialize();
    }

    public MapGeofenceTextureView(Context context, Projection projection, boolean free, GeofenceDrawingListener listener) {
        super(context);

        if (free) {
            m_mode = FREE_MODE;
            m_drawingMode = new GeoFreeMode(getContext(), projection, listener);
        } else {
            m_mode = POLY_MODE;
            m_drawingMode = new GeoPolyMode(getContext(), projection, listener);
        }
        // initializes
        initialize();
    }

    public MapGeofenceTextureView(Context context, Projection projection, float radius) {
        super(context);

        GeoProximityMode mode = new GeoProximityMode(getContext(), projection);
        mode.setRadiusInMeters(radius);

        m_mode = PROXIMITY_MODE;
        m_drawingMode = mode;
        // initializes
        initialize();
    }

    private void initialize() {
        // creates the thread updater
        m_thread = new ViewThread(this);

        // The view stays invisible until ViewThread has posted its first frame and raises alpha to
        // 1.
        setAlpha(0f);

        // ensure the view can be drawn upon
        setFocusable(true);
        setFocusableInTouchMode(true);

        // ensure it's not opaque
        setOpaque(false);
        // disable the drawing cache
        setDrawingCacheEnabled(false);

        // set the surface texture listener
        setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // defer the work to a later pass of the UI thread so the
                // surface texture call back returns quickly
                post(new Runnable() {
                    @Override
                    public void run() {
                        // start the thread
                        startThread();
                        // these modes are drawn continuously from the start
                        switch (m_mode) {
                            case RECT_MODE:
                            case PROXIMITY_MODE:
                            case EDIT_MODE:
                                if (m_thread != null) {
                                    m_thread.setUpdate(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // stops the thread
                stopThread();
                // return the default
                return false;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // gets the event action
        int event = e.getAction();
        // check the drawing mode
        if (m_drawingMode != null) {
            // passes the touch event to the drawing mode
            m_drawingMode.onTouch(e);
        }
        // check the event action
        switch (event) {
            case MotionEvent.ACTION_DOWN:
                // check the thread
                if (m_thread != null) {
                    // set the update
                    m_thread.setUpdate(true);
                }
                // Returning true on ACTION_DOWN is what keeps the rest of the gesture coming to
                // this view.
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // check the thread
                if (m_thread != null) {
                    // set the view to only update once
                    m_thread.setUpdateOnce();
                }
            // ACTION_UP and ACTION_CANCEL fall through to here as well.
            default:
                return super.onTouchEvent(e);
        }
    }

    public LatLng[] getGeofencePoints() {
        // Stays null if there is no mode or no points.
        LatLng[] latLngs = null;
        if (m_drawingMode != null) {
            latLngs = m_drawingMode.getGeoPoints();
        }
        return latLngs;
    }

    public float getGeofenceRadius() {
        // 0 for every mode except proximity.
        float meters = 0f;
        // check the drawing mode
        if (m_drawingMode != null && m_drawingMode instanceof GeoProximityMode) {
            // cast the mode
            GeoProximityMode mode = (GeoProximityMode) m_drawingMode;
            // get the radius
            meters = mode.getRadiusInMeters();
        }
        return meters;
    }

    /**
     * A Thread can be started only once. stopThread nulls the reference after joining, so a
     * finished thread is replaced here instead of restarted.
     */
    public void startThread() {
        // cehck the thread
        if (m_thread == null) {
            // creates the thread
            m_thread = new ViewThread(this);
            // set the thread running state
            m_thread.setRun(true);
            // start the thread
            m_thread.start();
        } else if (!m_thread.isAlive()) {
            // else set the thread running state
            m_thread.setRun(true);
            // start the thread
            m_thread.start();
        }
    }

    public void stopThread() {
        // cehck the thread
        if (m_thread != null) {
            // Interrupts are swallowed and join retried, so the caller blocks until the thread has
            // exited. That is at most one loop pass plus the 15 ms sleep.
            boolean retry = true;
            while (retry) {
                try {
                    // set the thread to not run
                    m_thread.setRun(false);
                    // join the thread
                    m_thread.join();
                    // null the thread
                    m_thread = null;
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /*CALLED BY THREAD
     *
    */
    private void doDraw(Canvas canvas) {
        // clears the screen
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // check the drawing mode
        if (m_drawingMode != null) {
            // call the drawing modes draw method
            m_drawingMode.draw(canvas, getWidth(), getHeight());
        }
    }

    /**
     * Renders in a loop, roughly every 15 ms, while m_run is set.
     */
    private static class ViewThread extends Thread {

        /**
         * Volatile because the UI thread sets these flags while the render loop reads them.
         */
        private volatile boolean m_run;
        private volatile boolean m_update;
        private volatile boolean m_updateOnce;

        private MapGeofenceTextureView m_textureView;

        public ViewThread(MapGeofenceTextureView textureView) {
            // sets the texture view
            m_textureView = textureView;
        }

        public void setRun(boolean run) {
            // sets the run state
            m_run = run;
        }

        public void setUpdate(boolean update) {
            m_update = update;
        }

        public void setUpdateOnce() {
            m_updateOnce = true;
        }

        @Override
        public void run() {
            // continue to run while we are allowed
            while (m_run) {
                // get the textureView
                final MapGeofenceTextureView textureView = m_textureView;
                Canvas canvas = null;

                try {
                    canvas = textureView.lockCanvas();// locks the canvas

                    if (canvas != null) {
                        synchronized (canvas) { // synchronizes to the canvas
                            // set the update to be continual
                            if (m_update || m_updateOnce) {
                                m_textureView.doDraw(canvas); // draws on the canvas
                                m_updateOnce = false;
                            } else {
                                canvas.drawColor(Color.TRANSPARENT);
                            }
                        }
                    }
                } finally {
                    // check if the canvas still exists
                    if (canvas != null) {
                        // unlock the canvas and posts the canvas
                        textureView.unlockCanvasAndPost(canvas);// unlocks the canvas and posts the canvas back
                        // check if our view is currently 0 alpha
                        if (textureView.getAlpha() != 1f) {
                            // if so post this
                            textureView.post(new Runnable() {
                                public void run() {
                                    // show the view
                                    textureView.setAlpha(1f);
                                }
                            });
                        }
                    }
                }
                try {
                    // Paces the loop to at most about 66 passes per second.
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
