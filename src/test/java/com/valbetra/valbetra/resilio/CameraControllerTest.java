/*
 * Drives CameraController through StandInCamera under Robolectric. It checks the camera chosen and
 * its capture settings, how frames are averaged, passed to ResilioModuleHolder.module, limited and
 * queued, and how ISO and exposure steer. It also covers how pause, a stopped activity, a device
 * error and a missing back camera close and reopen the camera. CameraController keeps state in
 * static fields, so each test starts afresh through PhoneRun.start or StandInCamera.reset.
 */
package com.valbetra.valbetra.resilio;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.valbetra.valbetra.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.PhoneRun;
import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /**
     * Each r, g, b triple that reached the recording module, in arrival order.
     */
    private final List<double[]> calculated = new ArrayList<>();

    /** Starts the app and records what reaches the resilio calculation. */
    private ActivityController<MainActivity> startRecording() {
        ActivityController<MainActivity> app = PhoneRun.start(true);
        // Swapped in after start, replacing the module onResume made; the null TextView is never
        // touched because the override only records.
        ResilioModuleHolder.module = new ResilioModule(null) {
            @Override
            public void resilioCalculate(double r, double g, double b) {
                calculated.add(new double[]{r, g, b});
            }
        };
        return app;
    }

    private static CameraController controller() {
        // getInstance is reached by reflection; the tests expect it to return the instance the
        // activity drives.
        return ReflectionHelpers.callStaticMethod(CameraController.class, "getInstance");
    }

    @Test
    public void opensTheBackCameraWithTheLowestAperture() {
        StandInCamera.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Range<Integer> iso = new Range<>(100, 3200);
        // Front has the lowest aperture of all but faces the wrong way; of the back cameras main's
        // 1.8 is lowest, so main must win, and 16x12 is the smallest of its three YUV sizes.
        StandInCamera.addCamera("front", LENS_FACING_FRONT, 1.4f, iso, 0.5f, PhoneRun.FRAME_SIZE);
        StandInCamera.addCamera("wide", LENS_FACING_BACK, 2.4f, iso, 0.2f, PhoneRun.FRAME_SIZE);
        StandInCamera.addCamera("main", LENS_FACING_BACK, 1.8f, iso, 0.1f, new Size(640, 480), PhoneRun.FRAME_SIZE, new Size(320, 240));
        StandInCamera.addCamera("tele", LENS_FACING_BACK, 2.8f, iso, 0.9f, PhoneRun.FRAME_SIZE);
        Robolectric.buildActivity(MainActivity.class).setup();
        StandInCamera.runLoopers();

        assertEquals("main", StandInCamera.device.getId());
        assertEquals(PhoneRun.FRAME_SIZE, CameraController.previewSize);
        assertTrue(controller().previewing);
        CaptureRequest request = StandInCamera.repeatingRequest;
        // 2 is FLASH_MODE_TORCH, which keeps the lens lit.
        assertEquals(2, (int) request.get(CaptureRequest.FLASH_MODE));
        assertEquals(0.1f, request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0);
        assertEquals(new Range<>(30, 30), request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // 33,333,333 ns is one frame at 30 a second; 2,000,000 ns is a 2 ms exposure; ISO starts
        // at 800.
        assertEquals(33_333_333L, (long) request.get(CaptureRequest.SENSOR_FRAME_DURATION));
        assertEquals(2_000_000L, (long) request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(800, (int) request.get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void framesAreAveragedPassedOnAndSteerEverySecondFrame() {
        startRecording();
        StandInCamera.deliverColour(Color.rgb(120, 60, 30));
        StandInCamera.runLoopers();
        // The expected averages are the colour scaled to 0..1; the 0.02 tolerance covers the round
        // trip through YUV.
        assertArrayEquals(new double[]{120 / 255.0, 60 / 255.0, 30 / 255.0}, CameraController.lastAverages, 0.02);
        assertArrayEquals(CameraController.lastAverages, calculated.get(0), 0);
        // The first frame steers nothing, and its capture result already reports the ISO 800 of
        // the first request.
        assertEquals(800, CameraController.sensitivity);
        assertEquals(800, CameraController.lastSensitivity);

        // The second frame of the window is dark, so ISO rises by 2% of 3200; the next frame's
        // capture result reports the new ISO.
        StandInCamera.deliverColour(Color.rgb(120, 60, 30));
        StandInCamera.runLoopers();
        assertEquals(864, CameraController.sensitivity);
        StandInCamera.deliverColour(Color.rgb(120, 60, 30));
        StandInCamera.runLoopers();
        // The third frame completes the reissued repeating request, whose result carries 864.
        assertEquals(864, CameraController.lastSensitivity);
    }

    @Test
    public void atMostTargetFpsFramesInOneSecond() {
        startRecording();
        // Idling the loopers doesn't advance the clock, so all 40 frames fall within one second
        // and only 30 may pass.
        for (int frame = 0; frame < 40; frame++) {
            StandInCamera.deliverColour(Color.RED);
            StandInCamera.runLoopers();
        }
        assertEquals(30, calculated.size());
    }

    @Test
    public void backlogIsBounded() {
        startRecording();
        // With the camera looper paused, the main looper still hands each frame on, so the work
        // piles up on the camera thread until unPause.
        shadowOf(StandInCamera.cameraLooper).pause();
        for (int frame = 0; frame < 25; frame++) {
            StandInCamera.deliverColour(Color.RED);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(StandInCamera.cameraLooper).unPause();
        StandInCamera.runLoopers();
        // Twenty waiting behind the one in work; the other four frames are closed unprocessed.
        assertEquals(21, calculated.size());
    }

    /**
     * Sets ISO and exposure, steers with g as both green and blue, and checks the new values and
     * that the repeating request now carries the new ISO.
     */
    private static void assertSteps(double r, double g, int isoBefore, float exposureBefore, int isoAfter, float exposureAfter) {
        CameraController.sensitivity = isoBefore;
        CameraController.exposureLevel = exposureBefore;
        controller().adjustSettings(r, g, g);
        assertEquals(isoAfter, CameraController.sensitivity);
        assertEquals(exposureAfter, CameraController.exposureLevel, 1e-4);
        assertEquals(isoAfter, (int) StandInCamera.repeatingRequest.get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void steeringThresholdsStepsAndBounds() {
        // Steps are fractions of the ISO maximum 3200 and of an exposure scale up to 100: +2% is
        // +64 and -1% is -32 ISO, and results clamp, so 3190 + 64 stops at 3200 and 120 - 32 = 88
        // rises to 100.
        PhoneRun.start(true);
        assertSteps(0.84, 0.1, 800, 20, 864, 20);      // too dark: ISO up 2% of 3200
        assertSteps(0.995, 0.1, 800, 20, 768, 20);     // too bright: ISO down 1%
        assertSteps(0.9, 0.45, 800, 20, 800, 19.5f);   // red with green or blue: exposure down 0.5%
        assertSteps(0.9, 0.3, 800, 20, 800, 20);       // clean red: nothing
        assertSteps(0.85, 0.45, 800, 20, 800, 20);     // exactly 0.85: nothing
        assertSteps(0.9, 0.1, 1700, 20, 1668, 21);     // above half the ISO range: exposure up 1%, ISO down
        assertSteps(0.9, 0.1, 150, 20, 214, 19.5f);    // below ISO 200: exposure down, ISO up
        assertSteps(0.5, 0.1, 3190, 100, 3200, 100);   // ISO and exposure at their upper bounds
        assertSteps(1.0, 0.1, 120, 0, 100, 0);         // ISO and exposure at their lower bounds
    }

    @Test
    public void pauseClosesEverythingAndResumeConvertsAsBefore() throws InterruptedException {
        ActivityController<MainActivity> app = startRecording();
        StandInCamera.deliverColour(Color.RED);
        StandInCamera.runLoopers();
        Thread cameraThread = StandInCamera.cameraLooper.getThread();

        app.pause();
        assertNull(StandInCamera.session);
        assertNull(StandInCamera.device);
        assertNull(StandInCamera.reader);
        // Expected to have ended by the time pause returns, with no join.
        assertFalse(cameraThread.isAlive());
        assertFalse(controller().previewing);

        app.resume();
        StandInCamera.runLoopers();
        // The left 8 of 16 columns are (200, 40, 40) and the right 8 (40, 40, 200), averaging
        // (120, 40, 120); the split falls on an even column, so no 2x2 chroma block mixes the two.
        int[] halves = new int[PhoneRun.FRAME_SIZE.getWidth() * PhoneRun.FRAME_SIZE.getHeight()];
        for (int pixel = 0; pixel < halves.length; pixel++) {
            halves[pixel] = pixel % PhoneRun.FRAME_SIZE.getWidth() < 8 ? Color.rgb(200, 40, 40) : Color.rgb(40, 40, 200);
        }
        StandInCamera.deliverFrame(halves);
        StandInCamera.runLoopers();
        assertArrayEquals(new double[]{120 / 255.0, 40 / 255.0, 120 / 255.0}, CameraController.lastAverages, 0.02);
    }

    @Test
    public void aFrameForAStoppedActivityClosesTheCameraOnItsThread() throws InterruptedException {
        startRecording();
        Thread cameraThread = StandInCamera.cameraLooper.getThread();
        // Marks the activity stopped without pausing it, so only the frame's arrival can close the
        // camera.
        MainActivity.cameraStopped = true;
        StandInCamera.deliverColour(Color.RED);
        shadowOf(Looper.getMainLooper()).idle();
        cameraThread.join(5000);
        assertFalse(cameraThread.isAlive());
        assertNull(StandInCamera.session);
        assertNull(StandInCamera.device);
        assertNull(StandInCamera.reader);
        assertTrue(calculated.isEmpty());
    }

    @Test
    public void aDeviceErrorWhileOpeningClosesTheCameraAndResumeOpensItAgain() throws InterruptedException {
        ActivityController<MainActivity> app = startRecording();
        // Paused first so the next resume opens the camera afresh and meets the wrapped callback.
        app.pause();
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(controller(), "stateCallback");
        CountDownLatch errorHandled = new CountDownLatch(1);
        // Wraps the controller's callback so that opening reports ERROR_CAMERA_DEVICE through it,
        // and counts down once that call returns.
        ReflectionHelpers.setField(controller(), "stateCallback", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                callback.onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
                errorHandled.countDown();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                callback.onDisconnected(camera);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                callback.onError(camera, error);
            }
        });
        app.resume();
        assertTrue(errorHandled.await(5, TimeUnit.SECONDS));
        assertFalse(controller().previewing);

        // With the original callback back, a pause and resume must reach preview again.
        ReflectionHelpers.setField(controller(), "stateCallback", callback);
        app.pause();
        app.resume();
        StandInCamera.runLoopers();
        assertTrue(controller().previewing);
    }

    @Test
    public void anOpenWithNoBackCameraFailsAndALaterOpenSucceeds() {
        StandInCamera.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Range<Integer> iso = new Range<>(100, 3200);
        // Only a front camera exists, so opening finds no back camera and preview stays off.
        StandInCamera.addCamera("front", LENS_FACING_FRONT, 1.4f, iso, 0.5f, PhoneRun.FRAME_SIZE);
        Robolectric.buildActivity(MainActivity.class).setup();
        StandInCamera.runLoopers();
        assertFalse(controller().previewing);

        StandInCamera.addCamera("back", LENS_FACING_BACK, 1.8f, iso, 0.1f, PhoneRun.FRAME_SIZE);
        // Called directly, without a resume, to show a failed open leaves the controller able to
        // open later.
        controller().openCameraDefault();
        StandInCamera.runLoopers();
        assertTrue(controller().previewing);
    }
}
