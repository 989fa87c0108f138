/*
 * Runs a back camera with the torch lit under fully manual exposure, turns sampled YUV frames into
 * RGB bitmaps through a RenderScript kernel, averages their red, green and blue channels, and
 * feeds those averages both to an outside calculation and back into exposure and sensitivity.
 * openCameraWithFps picks the camera and sizes the ImageReader, then opens the device under a
 * semaphore; the state callbacks create the session and send the manual repeating request. Frames
 * flow from the ImageReader listener through a throttle into tasks posted on one background
 * HandlerThread. Most frame-processing state is static and allocated on the first frame, so later
 * frames reuse that frame's sizes and strides.
 */
package com.valbetra.valbetra.resilio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;
import android.util.Range;
import android.util.Size;

import com.valbetra.valbetra.MainActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Frame tasks reach the controller through INSTANCE, which each constructor call overwrites, so
 * the last controller built is the one that receives adjustments and close requests.
 */
public class CameraController {
    private final int defaultFps = 30;
    /**
     * Frames per second requested from the sensor, and also how many frames per one-second window
     * the listener lets through; openCameraDefault reuses the last value set.
     */
    public static int targetFps = 30;
    /**
     * Frames posted for processing and not yet finished; the listener raises it, each task lowers
     * it, and every open resets it to zero.
     */
    private static int pendingFrames = 0;
    /**
     * Frames seen in the current window of a little over one second; it gates the throttle and
     * picks which frames drive adjustSettings.
     */
    private int frameCounter;
    private final int pendingLimit = 20;
    /**
     * Milliseconds since lastFrameTime, updated after each frame; once past 1000, the next frame
     * starts a new window.
     */
    private long fpsCurrentTime;
    /**
     * Single permit that keeps opening and closing the camera apart.
     */
    private final Semaphore cameraLock = new Semaphore(1);
    @SuppressLint("StaticFieldLeak")
    private static CameraController INSTANCE;
    @SuppressLint("StaticFieldLeak")
    private static RenderScript rs;
    private static YuvConversionScript yuvScript;
    private CameraCharacteristics characteristics;
    /**
     * Exposure steps are percentages of this upper bound; with 0..100 and one unit worth 100000
     * ns, exposure time spans 0 to 10 ms.
     */
    public Range<Integer> exposureRange = new Range<>(0, 100);
    /**
     * Level set whenever a camera is chosen; 20 gives 2,000,000 ns, or 2 ms.
     */
    private final float initialExposureFactor = 20.0F;

    public Range<Integer> isoRange = new Range<>(0, 0);
    /**
     * Smallest YUV_420_888 output size of the chosen camera by area; it sizes the reader, the
     * pixel buffer and the averaging scale.
     */
    public static Size previewSize = new Size( 0,0);
    public static float exposureLevel = 0.0F;
    /**
     * ISO sent in each capture request; lastSensitivity holds what the camera reports back.
     */
    public static int sensitivity = 0;
    public static int lastSensitivity = 0;
    /**
     * True once a repeating request is running; the frame listener drops every frame while it is
     * false, and a later open is skipped while it is true.
     */
    public boolean previewing;
    /**
     * Refers to the shared averages array, so its values change with each processed frame.
     */
    public static double[] lastAverages;
//region Class Variables
    Context context;
    private String cameraId;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Handler cameraHandler;
    private HandlerThread cameraThread; // background thread and its Handler
    private ImageReader imageReader;

    //region Processing vars
    private static int[] pixels;
    /**
     * 1/255 divided by the pixel count, so a channel sum times this gives a mean between 0 and 1.
     */
    private static double averageScale;
    private static Allocation rgbaAllocation, y, u, v;
    private static Type.Builder yInputTypeBuilder, uvInputTypeBuilder;
    private static int yStride, uvRowStride,uvPixelStride;
    static int i;
    static int pixel;
    static long redSum = 0L;
    static long greenSum = 0L;
    static long blueSum = 0L;
    static double[] averages = new double[3];
    private static ByteBuffer buffer;
    private static byte[] bytesY;
    private static byte[] bytesU;
    private static byte[] bytesV;
    /**
     * Kernel launch range, set once to the first frame's width and height.
     */
    private static Script.LaunchOptions opts = new Script.LaunchOptions();
    /**
     * Nanoseconds per frame from the target rate: 30 fps gives 33,333,333 ns.
     */
    private long frameDuration;
    /**
     * Exposure in nanoseconds, kept equal to exposureLevel times 100000 by every setter.
     */
    private long exposureTime;
    long lastFrameTime = System.currentTimeMillis();
    //endregion

    //endregion
    public CameraController(Context context) {
        this.context = context;
        INSTANCE = this;
    }
    /**
     * Lets the static frame task reach the controller, since it holds no outer reference.
     */
    private static CameraController getInstance() {
        return INSTANCE;
    }
    /**
     * Errors here are only printed; if no stream map is found, imageReader and the buffers keep
     * whatever they held before.
     */
    private void setupImageReader() {
        try {
            cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
            StreamConfigurationMap map = selectCameraConfiguration(cameraManager);
            if (map != null) {
                // Areas are compared as long so large sizes cannot overflow int; between 176x144
                // and 320x240 this picks 176x144.
                previewSize = Collections.min(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)),
                        new Comparator<Size>() {
                            @Override
                            public int compare(Size lhs, Size rhs) {
                                return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
                            }
                        });
                // Up to 30 images may be held at once; acquireLatestImage in the listener drops
                // older queued frames.
                this.imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 30);
                this.imageReader.setOnImageAvailableListener(imageListener, this.cameraHandler);

                // Sized to the preview so computeAverageRgb can read a whole bitmap into it.
                pixels = new int[previewSize.getWidth() * previewSize.getHeight()];
                // Example: 176x144 has 25344 pixels, so a red sum of 255*25344 scales to exactly
                // 1.0.
                averageScale = (1.0f / 255) / previewSize.getWidth() / previewSize.getHeight();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera state callbacks and frame tasks are posted to this thread's looper and run one at a
     * time.
     */
    private void startBackgroundThread() {
        this.cameraThread = new HandlerThread("meq.resilio.handling.queue");
        this.cameraThread.start();
        this.cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * Called from closeCamera and from the session's onClosed; the null check turns the second
     * call into a no-op.
     */
    private void stopBackgroundThread() {
        if (cameraThread != null) {
            cameraThread.quitSafely();
            try {
                // A close on the camera thread itself cannot wait for that thread to end.
                if (Thread.currentThread() != cameraThread) cameraThread.join();
                cameraThread = null;
                cameraHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throttle between reader and processing: frames are counted in roughly one-second windows and
     * an image goes to a task only while the window count is within targetFps and at most 21 tasks
     * would be pending.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        Image image;

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (CameraController.this.previewing) {
                // Once more than 1000 ms have passed, counting restarts from the current time.
                if (fpsCurrentTime > 1000) {
                    frameCounter = 0;
                    fpsCurrentTime = 0;
                    lastFrameTime = System.currentTimeMillis();
                }
                frameCounter++;
                fpsCurrentTime = System.currentTimeMillis() - lastFrameTime;
                // The image is acquired even when it will be dropped, so the reader's 30 slots do
                // not fill up. Example: at 30 fps with targetFps 15, frames 16 onward in each
                // window are closed unprocessed.
                image = reader.acquireLatestImage();
                try {
                    if (cameraHandler != null &&
                            image != null &&
                            frameCounter <= targetFps &&
                            getPendingFrames() <= pendingLimit
                    ) {
                        // The count is raised before posting so the limit already includes tasks
                        // waiting in the queue.
                        setPendingFrames(getPendingFrames() + 1);
                        cameraHandler.post(new FrameProcessingTask(image));
                    } else {
                        if (image != null) {
                            image.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (image != null) {
                        image.close();
                    }
                }
            } else {
                // While not previewing, frames are still taken and closed so the reader does not
                // stall.
                image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }
        }
    };
    /**
     * Processes one image on the camera thread; it closes the image once its pixels are converted,
     * before the slower calculation and adjustment.
     */
    private static final class FrameProcessingTask implements Runnable {
        private final Image image;


        public FrameProcessingTask(Image image) {
            this.image = image;
        }
        @Override
        public void run() {
            // The pending count includes this task from its post and is decremented at the end.
            if (MainActivity.cameraActive && !MainActivity.cameraStopped) {
                if (image != null) {
                    if (image.getPlanes().length > 0)
                    {
                        // The bitmap and the averages array are shared statics that the next frame
                        // overwrites.
                        lastAverages = computeAverageRgb(toBitmap(image.getPlanes(), image.getWidth(), image.getHeight()));
                        // Closing right after conversion frees the reader slot before the outside
                        // calculation runs.
                        image.close();

                        ResilioModuleHolder.module.resilioCalculate(lastAverages[0], lastAverages[1], lastAverages[2]);

                        // Through adjustSettings this may rebuild the repeating request up to
                        // three times.
                        CameraController.getInstance().adjustEverySecondFrame(lastAverages[0], lastAverages[1], lastAverages[2]);
                    }
                    else
                    {
                        image.close();
                    }


                }
            } else {
                // When the app reports the camera inactive or stopped, the task shuts the camera
                // down from the camera thread itself.
                CameraController.getInstance().closeCamera();
            }
            // Reached after both branches, including the shutdown one.
            setPendingFrames(getPendingFrames() - 1);
        }
    }

    CaptureRequest.Builder builder;

    /**
     * Sums each channel over the whole pixel buffer and scales by averageScale; the bitmap must be
     * at least previewSize, since pixels was sized from it.
     */
    static public double[] computeAverageRgb(Bitmap bitmap) {
        redSum = 0;
        greenSum = 0;
        blueSum = 0;

        // Fills pixels row by row, using the bitmap width as the row stride.
        bitmap.getPixels(pixels, 0,bitmap.getWidth(), 0, 0, previewSize.getWidth(), previewSize.getHeight());
        for (i = 0; i < pixels.length; i++) {
           pixel = pixels[i];
            redSum += Color.red(pixel);
            greenSum += Color.green(pixel);
            blueSum += Color.blue(pixel);
        }
        // Sums are long because large frames outgrow int: 12,000,000 pixels at 255 would exceed
        // its limit.
        averages[0] = redSum * averageScale;
        averages[1] = greenSum * averageScale;
        averages[2] = blueSum * averageScale;

        return averages;
    }

    /**
     * Only YUV_420_888 is handled; plane 0 is Y, plane 1 is U and plane 2 is V.
     */
    static Bitmap toBitmap(Image.Plane[] planes, int width, int height) {
        return toBitmap_YUV420888(planes, width, height);
    }

    private static Bitmap frameBitmap;
    /**
     * Copies the three planes into reused byte arrays, binds them to kernel globals, runs the
     * kernel into an RGBA allocation backed by a reused bitmap, and copies the result back. rs and
     * yuvScript must already exist, which onConfigured ensures.
     */
    private static Bitmap toBitmap_YUV420888(Image.Plane[] planes, int width, int height) {
        buffer = planes[0].getBuffer();

        // Each array is sized from the first frame's plane and reused, so later planes must have
        // the same remaining length.
        if (bytesY == null)
            bytesY = new byte[buffer.remaining()];
        buffer.get(bytesY);

        buffer = planes[1].getBuffer();

        if (bytesU == null)
            bytesU = new byte[buffer.remaining()];
        buffer.get(bytesU);

        buffer = planes[2].getBuffer();

        if (bytesV == null)
            bytesV = new byte[buffer.remaining()];
        buffer.get(bytesV);

        yStride = planes[0].getRowStride();
        uvRowStride = planes[1].getRowStride();
        uvPixelStride = planes[1].getPixelStride();

        if (yInputTypeBuilder == null)
            yInputTypeBuilder = new Type.Builder(rs, Element.U8(rs));

        // Y is a 2-D U8 grid one row stride wide: a 192-byte stride and 27648 bytes give 144 rows.
        yInputTypeBuilder.setX(yStride).setY(bytesY.length / yStride);
        // Create the input allocation.
        y = Allocation.createTyped(rs, yInputTypeBuilder.create());
        // Copy bytes to allocation.
        y.copyFrom(bytesY);

        yuvScript.setYAllocation(y);

        if (uvInputTypeBuilder == null)
            uvInputTypeBuilder = new Type.Builder(rs, Element.U8(rs));

        // U and V go in as flat arrays of the U plane's length, and both use this same type.
        uvInputTypeBuilder.setX(bytesU.length);

        // Created once; later frames copy into the same allocation.
        if (u == null) {
            u = Allocation.createTyped(rs, uvInputTypeBuilder.create());
        }


        u.copyFrom(bytesU);
        yuvScript.setUAllocation(u);

        if (v == null)
            v = Allocation.createTyped(rs, uvInputTypeBuilder.create());
        v.copyFrom(bytesV);
        yuvScript.setVAllocation(v);

        // For the output, just use an RGBA allocation directly.
        if (frameBitmap == null) {
            // Width and strides reach the kernel globals only with the first frame, together with
            // the output bitmap.
            yuvScript.setWidth(width);
            yuvScript.setUvRowStride(uvRowStride);
            yuvScript.setUvPixelStride(uvPixelStride);

            // ARGB_8888 matches the U8_4 element that convertFrame requires.
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            rgbaAllocation = Allocation.createFromBitmap(rs, frameBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            opts.setX(0, width);opts.setY(0, height);
        }

        // Perform the YUV to RGBA conversion.
        yuvScript.convertFrame(rgbaAllocation, opts);

        // Copy to bitmap.
        rgbaAllocation.copyTo(frameBitmap);

        // The same Bitmap instance is returned for every frame.
        return frameBitmap;
    }

    /**
     * Builds a session whose only output is the reader's surface; with no Handler given, its
     * callbacks run on the looper of the calling thread, which is the camera thread when called
     * from onOpened.
     */
    private void createCaptureSession() {
        try {
            if (imageReader == null)
                return;

            cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed between the request and this callback.
                    if (cameraDevice == null) {
                        return;
                    }

                    captureSession = session;
                    applyCaptureSettings();

                    // The RenderScript context and kernel are created here, after the first session
                    // is configured, and kept: the shared allocations and kernel globals belong to them.
                    if (rs == null) {
                        rs = RenderScript.create(context);
                        yuvScript = new YuvConversionScript(rs);
                    }
                }

                @Override
                public void onClosed(CameraCaptureSession session) {
                    try {
                        // Exceptions from the base call are ignored so the thread is still
                        // stopped.
                        super.onClosed(session);
                    } catch (Throwable e) { }
                    stopBackgroundThread();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Records the ISO each completed capture reports into lastSensitivity.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            lastSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            super.onCaptureCompleted(session, request, result);

        }
    };

    /**
     * Raises exposure by 1% of the range's upper bound, capped there: with 0..100, level 20
     * becomes 21 and exposureTime 2,100,000 ns. Each step sends a new repeating request.
     */
    public void increaseExposure() {
        exposureLevel = Math.min(exposureLevel + (exposureRange.getUpper() * 0.01f), exposureRange.getUpper());
        exposureTime = (long) (exposureLevel * 100000.0F);
        applyCaptureSettings();
    }
    /**
     * Picks a non-front camera by the smallest first listed aperture among cameras with a stream
     * map, and resets exposure and ISO from that camera.
     */
    private StreamConfigurationMap selectCameraConfiguration(CameraManager cameraManager) throws CameraAccessException {
        StreamConfigurationMap map = null;
        // Smallest first aperture seen so far; starting at Float.MAX_VALUE lets the first camera
        // that lists apertures qualify.
        float maxAperture = Float.MAX_VALUE;

        for (String id : cameraManager.getCameraIdList()) {
             characteristics = cameraManager.getCameraCharacteristics(id);

            // Skip front-facing cameras
            Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (cameraFacing != null && cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                continue;
            }

            // Retrieve available apertures
            float[] apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            if (apertures != null && apertures.length > 0 && maxAperture > apertures[0]) {
                map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    maxAperture = apertures[0];
                    exposureLevel = initialExposureFactor;

                    isoRange =
                            characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                    // Starts at a quarter of the top ISO: a 100..3200 range gives 800.
                    sensitivity = isoRange.getUpper() / 4;
                    exposureTime = (long) (exposureLevel * 100000.0F);
                    cameraId = id;
                }
            }

        }
        // The loop leaves characteristics pointing at the last camera listed, so they are read
        // again for the chosen one.
        if (map != null) characteristics = cameraManager.getCameraCharacteristics(cameraId);
        return map;
    }

    /**
     * Raises ISO by 2% of the top value, capped there: with 3200, 800 becomes 864.
     */
    public void increaseSensitivity() {
        sensitivity = Math.min((int) (sensitivity + isoRange.getUpper() * 0.02), isoRange.getUpper());
        applyCaptureSettings();
    }

    public void openCameraDefault() {
        openCameraWithFps(targetFps);
    }

    /**
     * Resets the frame backlog and derives the frame duration from fps, which must be nonzero; the
     * rest runs only when no repeating request is active.
     */
    public void openCameraWithFps(int fps) {
        pendingFrames = 0;
        targetFps = fps;
        frameDuration = 1000000000L / fps;
        if (!previewing) {
            setupImageReader();
            try {
                // The lock is held from here until onOpened, onDisconnected or an error releases it.
                // closeCamera waits on it, so it cannot run while an open is in progress.
                if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                this.startBackgroundThread();
                try {
                    cameraManager.openCamera(cameraId, stateCallback, cameraHandler);
                } catch (Throwable e) {
                    // No callback follows a failed open, so the lock and the thread are given back here.
                    cameraLock.release();
                    stopBackgroundThread();
                    throw e;
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
            } catch (SecurityException e) {
                // A SecurityException from openCamera is wrapped and rethrown; other failures fall
                // to the catch below and are only printed.
                throw new RuntimeException("Permissions not properly given to camera." , e);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Released first so that a close can run once the device exists.
            cameraLock.release();
            cameraDevice = camera;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Clearing previewing makes the listener drop frames at once.
            previewing = false;
            cameraLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            previewing = false;
            // An error before onOpened leaves the open's lock held; closeCamera waits on it.
            if (cameraDevice == null) cameraLock.release();
            closeCamera();
        }
    };

    /**
     * Builds a full manual request from the current fields and replaces the repeating request; it
     * does nothing until the device, the reader and the app's flags allow it.
     */
    public void applyCaptureSettings() {
        try {
            if (cameraDevice == null || imageReader == null)
                return;

            if (MainActivity.cameraActive && !MainActivity.cameraStopped) {

                builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL);
                // A single-value range pins the frame rate at targetFps.
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(targetFps, targetFps));
                // Focus is set to the camera's minimum focus distance value, the closest it can
                // focus.
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE,
                        characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
                // With automatic control off, the exposure time, frame duration and ISO set below
                // take effect directly.
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF);
                // Torch mode keeps the flash lit on every frame.
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                builder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDuration);
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);

                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_FAST);
                builder.addTarget(imageReader.getSurface());

                if (captureSession != null) {
                    // previewing becomes true only here, once a session has accepted the repeating
                    // request.
                    captureSession.setRepeatingRequest(builder.build(),captureCallback, null);
                    previewing = true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Red drives the first step: below 0.85 ISO rises, above 0.99 it falls, and in between strong
     * green or blue shortens exposure; exactly 0.85 changes nothing here.
     */
    public void adjustSettings(double r, double g, double b) {

        if (r < 0.85)
            increaseSensitivity();
        else if (r > 0.99)
            decreaseSensitivity();
        else if (r > 0.85 && (g > 0.4 || b > 0.4))
            decreaseExposure();

        // Then gain moves between ISO and exposure. Example with top ISO 3200: 1644 is above 1600,
        // so exposure rises one step and ISO drops 32 to 1612; below 200 ISO the trade goes the
        // other way.
        if (sensitivity > isoRange.getUpper() * 0.5f && exposureLevel < exposureRange.getUpper())
        {
            increaseExposure();
            decreaseSensitivity();
        }
        else if (sensitivity < 200 && exposureLevel > exposureRange.getLower())
        {
            decreaseExposure();
            increaseSensitivity();
        }
    }

    /**
     * frameCounter is the window count, so the even-numbered frames of each window trigger an
     * adjustment.
     */
    public void adjustEverySecondFrame(double r, double g, double b) {
        if (frameCounter % 2 == 0) {
            adjustSettings(r, g, b);
        }
    }

    /**
     * Shuts down the session, the device and the reader after waiting without a timeout for any
     * open in progress; the finally block always returns the permit and stops the thread.
     */
    public void closeCamera() {
        try {
            // Set first so frames that arrive during shutdown are dropped.
            previewing = false;
            cameraLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
            stopBackgroundThread();
        }
    }
    /**
     * Lowers ISO by 1% of the top value, floored at the bottom: with 3200, 800 becomes 768.
     */
    public void decreaseSensitivity() {
        sensitivity = Math.max((int) (sensitivity - isoRange.getUpper() * 0.01), isoRange.getLower());
        applyCaptureSettings();
    }
    /**
     * Lowers exposure by half a percent of the upper bound, floored at the lower one: with 0..100,
     * level 20 becomes 19.5, or 1,950,000 ns.
     */
    public void decreaseExposure() {
        exposureLevel = Math.max(exposureLevel - (exposureRange.getUpper() * 0.005f), exposureRange.getLower());
        exposureTime = (long) (exposureLevel * 100000.0F);
        applyCaptureSettings();
    }
    private static int getPendingFrames() {
        return pendingFrames;
    }
//region Setters & Getters
    private static void setPendingFrames(int pendingFrames) {
        CameraController.pendingFrames = pendingFrames;
    }
//endregion
}
