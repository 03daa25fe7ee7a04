/*
 * Robolectric tests of the augmented-reality mode of the main map. The first test sets up a back
 * camera, an accelerometer and a magnetometer, registers one tracker about 100 m north of the user
 * and one at the user's position, and holds the phone facing north. It then turns AR on from the
 * toolbar and checks the view height, the resize toggle, the in-range warning, the opening of the
 * camera, the tap on the tracker ahead and the switch between half and full height. The second
 * test checks that Back first leaves AR and only a second Back closes the screen. Helper methods
 * send sensor readings, run one draw of the view by reflection and deliver a tap.
 */
package com.pellenex.trax.main.map.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.main.map.MainMapFragment;
import com.pellenex.trax.main.map.MapScreen;
import com.pellenex.trax.main.map.ar.ARCoordinatesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ARModeControllerTest
{
    @Test
    public void arFromTheToolbarShowsCameraAndTrackerBoxesSelectsTheTappedTrackerWarnsInRangeAndResizes() throws Exception
    {
        TraxService service = TestBackend.login("ar@mail.example");
        // 0.0009 degrees north of the user is about 100 m straight ahead when facing north, so
        // this tracker is expected in the middle of the AR view.
        MapScreen.addTracker(service, "T500", "Rex", 52.5009, 13.4);
        // This tracker stands at the user's position, which is what brings up the range warning
        // checked below.
        MapScreen.addTracker(service, "T501", "Near", 52.5, 13.4);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is the only one known and faces back, which is the camera the AR view is
        // expected to open.
        ShadowCamera.addCameraInfo(0, back);
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Both sensors are added before the screen opens; the sensor events sent later reach only
        // listeners registered on them.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        TraxActivity activity = MapScreen.open();
        MainMapFragment fragment = activity.getMainMapFragment();
        ARModeController ar = fragment.getARModeCtrl();
        // The fix puts the user exactly on the second tracker.
        MapScreen.locate(52.5, 13.4);
        // Readings are sent after the screen is open, because sendSensorEventToListeners reaches
        // only listeners registered at that moment.
        faceNorth();

        toolbarAR(activity);
        // Both conditions are needed: the mode changes before the resize animation ends, and the
        // height is only final afterwards.
        TestBackend.waitFor("AR at half height", () -> ar.getARMode() == ARModeController.ModeOn && !ar.isAnimationRunning());
        // A 1 px tolerance covers rounding, for example 961 px halved as an integer is 480.
        assertEquals(fragment.getView().getHeight() / 2, ar.getARViewHeight(), 1);
        ToggleButton resize = fragment.getView().findViewById(R.id.mainmap_arresizebutton);
        assertTrue(resize.isChecked());
        // The warning is a dialog fragment found by the tag "AlertDialog".
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlertDialog");
        assertEquals(activity.getString(R.string.ar_mode_controller_range_tracker_warning),
                ((TextView) warning.getDialog().findViewById(R.id.custom_dialog_messsage)).getText().toString());

        ViewGroup border = fragment.getView().findViewById(R.id.mainmap_arborder);
        // The camera preview is the first child of the border and the box overlay the second; the
        // casts depend on that order.
        TextureView camera = (TextureView) border.getChildAt(0);
        // Robolectric never makes the surface available, so the listener is called by hand with a
        // new texture; this is what leads to opening the camera.
        camera.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), camera.getWidth(), camera.getHeight());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ARCoordinatesView boxes = (ARCoordinatesView) border.getChildAt(1);
        // One frame is drawn first so the boxes have screen positions before the tap.
        drawFrame(boxes);
        // The tap at the view's centre hits the tracker straight ahead, whose name then appears in
        // the drawer.
        tap(boxes, boxes.getWidth() / 2f, boxes.getHeight() / 2f);
        TestBackend.waitFor("the tapped tracker's drawer", () -> "Rex".equals(
                MapScreen.text(activity.findViewById(R.id.fragment_bottom_drawer_tracker_topic_text))));

        // Clicking the checked toggle switches to full screen, where the view takes the whole
        // fragment height with no tolerance.
        resize.performClick();
        TestBackend.waitFor("AR at full height", () -> ar.getARMode() == ARModeController.ModeFullScreen && !ar.isAnimationRunning());
        assertEquals(fragment.getView().getHeight(), ar.getARViewHeight());
        resize.performClick();
        TestBackend.waitFor("AR back at half height", () -> ar.getARMode() == ARModeController.ModeOn && !ar.isAnimationRunning());
    }

    @Test
    public void backInARLeavesARBeforeLeavingTheScreen() throws Exception
    {
        TestBackend.login("arback@mail.example");
        TraxActivity activity = MapScreen.open();
        ARModeController ar = activity.getMainMapFragment().getARModeCtrl();
        toolbarAR(activity);
        TestBackend.waitFor("AR on", () -> ar.getARMode() == ARModeController.ModeOn && !ar.isAnimationRunning());

        // The first Back only leaves AR; the screen must stay open.
        activity.onBackPressed();
        TestBackend.waitFor("AR off", () -> ar.getARMode() == ARModeController.ModeOff && !ar.isAnimationRunning());
        assertFalse(activity.isFinishing());
        // With AR off, Back reaches the activity and finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static void toolbarAR(TraxActivity activity)
    {
        // performClick must return true, so the toolbar item needs a click listener.
        assertTrue(activity.findViewById(R.id.action_augmented_reality).performClick());
    }

    /** The phone held upright with its camera facing north. */
    private static void faceNorth()
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        // The two sensor types are sent as ten alternating pairs of the same readings.
        for (int i = 0; i < 10; i++)
        {
            // Gravity of 9.81 on the y axis only means the phone is held upright.
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, 9.81f, 0f }).build());
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { 0f, -44f, -20f }).build());
        }
    }

    /** One frame of the view's draw thread, which Robolectric's TextureView cannot run. */
    private static void drawFrame(ARCoordinatesView view) throws Exception
    {
        // doDraw is private, so reflection is used to call it once on a canvas backed by a bitmap
        // of the view's size.
        Method draw = ARCoordinatesView.class.getDeclaredMethod("doDraw", Canvas.class);
        draw.setAccessible(true);
        // Bitmap.createBitmap throws for a width or height of 0, so the view must already be laid
        // out.
        draw.invoke(view, new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void tap(ARCoordinatesView view, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a short tap at one spot.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
