/*
 * TextureView that shows the live preview of a back-facing camera through the
 * android.hardware.Camera API. The camera's lifetime follows the surface texture: opened and
 * started when it becomes available, rescaled on size changes, stopped and released when it is
 * destroyed. resumeCamera and pauseCamera only start or stop the preview of the camera already
 * opened. adjustScale picks a preview size and sets a transform so the preview fills the view
 * without distortion, cropping the overflow.
 */
package com.pellenex.trax.main.map.ar;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.List;

public class ARCameraView extends TextureView {
    private Camera m_camera;
    /**
     * -1 means no camera is selected or open.
     */
    private int m_cameraID = -1;

    public ARCameraView(Context context) {
        super(context);
        initView(context);
    }
    public ARCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public ARCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        setSurfaceTextureListener(new ViewSurfaceTextureListener());
    }

    public void resumeCamera() {
        // No-op before the surface is available or after it is destroyed, since m_camera is null
        // then.
        if (m_camera != null) {
            m_camera.startPreview();
        }
    }

    public void pauseCamera() {
        if (m_camera != null) {
            m_camera.stopPreview();
        }
    }

    /**
     * Scales the texture so the preview keeps the camera's aspect ratio while covering the whole w
     * × h view.
     */
    private void adjustScale(float w, float h) {
        int cameraID = m_cameraID;
        Camera camera = m_camera;

        if (camera != null) {
            // Check size compatibility
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

            if (sizes != null && sizes.size() > 0) {
                // Takes the first size in the list, in whatever order the camera reports them.
                Camera.Size size = sizes.get(0);
                parameters.setPreviewSize(size.width, size.height);
            }

            camera.setParameters(parameters);

            // Adjust display scale
            Camera.Size previewSize = parameters.getPreviewSize();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraID, cameraInfo);

            float cw;
            float ch;
            // At sensor orientation 90 or 270 the preview is rotated relative to the device's
            // natural orientation, so width and height are swapped before comparing with the view.
            if ((cameraInfo.orientation % 180) == 0) {
                cw = previewSize.width;
                ch = previewSize.height;
            } else {
                cw = previewSize.height;
                ch = previewSize.width;
            }

            float ww = w;
            float wh = h;

            // A zero-size view would divide by zero; the preview size is already set, but no
            // transform is applied.
            if (ww == 0 || wh == 0) {
                return;
            }

            float sx = cw / ww;
            float sy = ch / wh;
            // Example: camera 1080×1920 (after swap) in a 1080×1600 view gives sx 1, sy 1.2, sm 1,
            // so y is stretched by 1.2 and the top and bottom are cropped.
            float sm = Math.min(sx, sy);

            // Dividing by the smaller factor makes one axis exactly 1 and the other at least 1, so
            // the view is always covered.
            sx /= sm;
            sy /= sm;

            Matrix matrix = new Matrix();
            // Pivoting at the view centre crops equal amounts from both sides.
            matrix.setScale(sx, sy, ww/2, wh/2);
            setTransform(matrix);
        }
    }

    private class ViewSurfaceTextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            try {
                //Get the camera
                int cameraNum = Camera.getNumberOfCameras();
                int selectedCameraId = -1;
                // The loop does not stop at a match, so the last back-facing camera listed wins.
                for (int i = 0; i < cameraNum; i++) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        selectedCameraId = i;
                    }
                }
                m_cameraID = selectedCameraId;

                //Load the camera
                if (m_cameraID > -1) {
                    Camera camera = m_camera = Camera.open(m_cameraID);
                    // Fixed 90° rotation for portrait display; device rotation is not taken into
                    // account.
                    camera.setDisplayOrientation(90);
                    camera.setPreviewTexture(surface);

                    // Adjust display scale
                    adjustScale(width, height);
                    camera.startPreview();
                }
            } catch (Exception e) {
                // Failures such as a camera already in use are only printed; the view then shows
                // no preview.
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            adjustScale(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Camera camera = m_camera;

            if (camera != null) {
                camera.stopPreview();
                camera.release();
                // Resetting both fields makes resumeCamera and pauseCamera no-ops after release.
                m_cameraID = -1;
                m_camera = null;
            }
            // Returning true tells TextureView it may release the surface texture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
    }
}
